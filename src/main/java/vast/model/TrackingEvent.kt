package vast.model

/** The VAST tracking events the app reads (TrackingEventParser); anything else is UNKNOWN. */
enum class TrackingEvent { START, COMPLETE, CREATIVE_VIEW, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, UNKNOWN }
