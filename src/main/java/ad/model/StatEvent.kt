package ad.model

import android.content.Context
import vast.model.EventBuilder

/** One built ad event: its name and parameters, reported by ad.reward.AdEventReporter. */
class StatEvent(val name: String, private val params: Map<String, Any?>) {
    fun toMap(context: Context) = params

    override fun toString() = "$name$params"

    class Builder(placeId: Int) : EventBuilder(placeId)
}
