package vast.model

import ad.model.StatEvent
import ad.reward.AdEventReporter
import ad.track.PlaceAdRequest
import android.content.Context

/**
 * One ad request of a place, before any ad is loaded: the place asked for, the place the ad will be
 * shown at, whether it only fills a cache, and when the request started. Events built here carry it.
 */
class PreAdConfig(private val placeId: Int) {
    var showPlaceId = placeId
        private set
    var isForCache = false
        private set
    private var refresh = false
    private var requestStart = 0L

    fun placeId() = placeId
    fun logId() = if (showPlaceId == placeId) "$placeId" else "${placeId}_$showPlaceId"
    fun setForCache(forCache: Boolean) = apply { isForCache = forCache }
    fun setRefresh(refresh: Boolean) = apply { this.refresh = refresh }
    fun setShowPlaceId(placeId: Int) = apply { showPlaceId = placeId }
    fun startRequest() {
        requestStart = System.currentTimeMillis()
    }

    internal fun params() = mapOf(
        "show_place_id" to showPlaceId, "for_cache" to isForCache, "refresh" to refresh,
        "request_ms" to if (requestStart == 0L) 0L else System.currentTimeMillis() - requestStart
    )

    fun eventBuilder(type: PlaceAdRequest) = EventBuilder(placeId).withType(type).putAll(params())
    fun forEvent(type: PlaceAdRequest) = eventBuilder(type)
    fun newEvent(type: PlaceAdRequest) = eventBuilder(type)
    fun builderFor(type: PlaceAdRequest) = eventBuilder(type)
    fun statBuilder(statId: Int) = EventBuilder(placeId).setStatId(statId).putAll(params())

    /** Reports [type] for the ad [config] answered this request with. */
    fun reportAdEvent(context: Context, type: PlaceAdRequest, config: AdConfig) =
        AdEventReporter.report(context, config.eventBuilder(type).putAll(params()).build())
    fun reportEvent(context: Context, type: PlaceAdRequest, config: AdConfig) = reportAdEvent(context, type, config)
    fun track(context: Context, type: PlaceAdRequest, config: AdConfig) = reportAdEvent(context, type, config)
    fun throughStage(context: Context, stage: PlaceAdRequest, config: AdConfig) = reportAdEvent(context, stage, config)

    /** Reports the event [build] makes for [type]. */
    fun reportBuiltEvent(context: Context, type: PlaceAdRequest, build: (PlaceAdRequest) -> StatEvent) =
        AdEventReporter.report(context, build(type))
    fun onEvent(context: Context, type: PlaceAdRequest, build: (PlaceAdRequest) -> StatEvent) = reportBuiltEvent(context, type, build)
    fun trackLazy(context: Context, type: PlaceAdRequest, build: (PlaceAdRequest) -> StatEvent) = reportBuiltEvent(context, type, build)
    fun runStage(context: Context, stage: PlaceAdRequest, build: (PlaceAdRequest) -> StatEvent) = reportBuiltEvent(context, stage, build)
}
