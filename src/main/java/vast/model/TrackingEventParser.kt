/*
 * Maps tracking action strings to TrackingEvent values.
 */
package vast.model

object TrackingEventParser {
    fun parseEvent(action: String): TrackingEvent {
        // Matching is exact and case-sensitive, so any other spelling yields UNKNOWN.
        return when (action) {
            "start" -> TrackingEvent.START
            "complete" -> TrackingEvent.COMPLETE
            "creativeView" -> TrackingEvent.CREATIVE_VIEW
            "firstQuartile" -> TrackingEvent.FIRST_QUARTILE
            "midpoint" -> TrackingEvent.MIDPOINT
            "thirdQuartile" -> TrackingEvent.THIRD_QUARTILE
            else -> TrackingEvent.UNKNOWN
        }
    }
}
