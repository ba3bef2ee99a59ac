package vast.model

import ad.model.StatEvent
import ad.track.PlaceAdRequest

/**
 * Builds one ad event of a place: an event type ([withType]) or a numbered statistic ([setStatId]),
 * plus the figures the step knows (price, position, SDK init times...). [build] names it
 * "ad_<type>" or "ad_stat_<id>".
 */
open class EventBuilder(placeId: Int) {
    private val params = linkedMapOf<String, Any?>("place_id" to placeId)
    private var name = "ad_event"

    private fun put(key: String, value: Any?) = apply { params[key] = value }

    fun withType(type: PlaceAdRequest) = apply { name = "ad_" + type.name.lowercase() }
    fun setStatId(id: Int) = apply { name = "ad_stat_$id" }.put("stat_id", id)
    fun setPlaceId(placeId: Int) = put("place_id", placeId)
    fun putAll(values: Map<String, Any?>) = apply { params.putAll(values) }
    fun setPrice(price: Double) = put("price", price)
    fun withPrice(price: Double) = setPrice(price)
    fun setRevenue(revenue: Double) = put("revenue", revenue)
    fun withPaid(revenue: Double) = setRevenue(revenue)
    fun setPosition(position: Int) = put("position", position)
    fun setFreeAd(freeAd: Boolean) = put("free_ad", freeAd)
    fun setInitTime(time: Long) = put("init_time", time)
    fun setCheckStartTime(start: Long) = setInitTime(System.currentTimeMillis() - start)

    /** Why a chance was or wasn't taken: intercepted, VIP, ads allowed. */
    fun setChanceFlags(intercepted: Boolean, vip: Boolean, allowed: Boolean) =
        put("intercepted", intercepted).put("vip", vip).put("allowed", allowed)

    fun build() = StatEvent(name, params.toMap())
}
