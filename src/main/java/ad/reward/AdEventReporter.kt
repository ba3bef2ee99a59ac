package ad.reward

import ad.model.StatEvent
import android.content.Context
import com.galtenor.kxqp.util.EventReporter

/** Sends the ad events (built by vast.model.EventBuilder) and the numbered steps of a place's ad funnel. */
object AdEventReporter {
    fun report(context: Context, event: StatEvent) = EventReporter.report(context, event.name, event.toMap(context))

    fun reportStep(context: Context, step: Int, placeId: Int) =
        EventReporter.report(context, "ad_step", mapOf("step" to step, "place_id" to placeId))
}

typealias AdEventLogger = AdEventReporter
typealias AdTracker = AdEventReporter
