package vast.model

import ad.core.AdLoader
import ad.model.StatEvent
import ad.reward.AdEventReporter
import ad.track.PlaceAdRequest
import android.content.Context
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.datastore.DataStore
import pricing.PriceResult
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * One ad of one network (platform) for one request ([PreAdConfig]): its load state, the adapter that
 * holds it once loaded, its price, and where it is shown. A loaded ad stays usable for an hour, so a
 * cache pool may keep it and hand it to a later request (setPlaceId/setPreAdConfig).
 */
class AdConfig(private var preAdConfig: PreAdConfig, @JvmField val platform: Int, @JvmField val index: Int, @JvmField val adUnitId: String = "") {
    enum class LoadState {
        IDLE, LOADING, READY, FAILED;

        fun isReady() = this == READY
        fun isSuccess() = this == READY
    }

    /** What CachePoolUtil asks before caching: was it requested, is it worth keeping, tell me when it is. */
    inner class CacheState {
        val isNotEmpty get() = loadState != LoadState.IDLE
        val isCacheable get() = isValid() && !pendingCache
        fun whenReady(block: () -> Unit) = synchronized(this@AdConfig) {
            if (loadState == LoadState.READY) block() else if (loadState != LoadState.FAILED) onReady += block
        }
    }

    private var placeId = preAdConfig.placeId()
    val loadPlaceId = placeId
    var showPlaceId = preAdConfig.showPlaceId
        private set
    private var position = 0
    private var showId = ""
    private var pendingCache = false
    private var adapter: Any? = null
    private var error: AdError? = null
    private val onReady = mutableListOf<() -> Unit>()

    @Volatile
    var loadState = LoadState.IDLE
        private set
    var loadTime = Date(0)
        private set
    var showPrice = 0.0
    var priceResult = PriceResult(0.0, null, null)
    /** The price the ad had when it loaded, kept when no better one is known. */
    val fallbackPrice = lazy { showPrice }
    val price get() = showPrice
    val sdkType get() = platform
    val cacheState = CacheState()
    /** Still offered by the server for the place it was loaded for. */
    val isEnabled get() = platform in AdManager.getPlatforms(DataStore.appContext(), loadPlaceId)

    fun placeId() = placeId
    fun tagId() = placeId
    fun tagIndex() = "${placeId}_$index"
    fun sdkType() = platform
    fun sdkCode() = platform
    fun price() = showPrice
    fun isApi() = platform == AdManager.API_PLATFORM
    fun isLoaded() = loadState == LoadState.READY
    fun isValid() = isLoaded() && System.currentTimeMillis() - loadTime.time < TimeUnit.HOURS.toMillis(1)
    fun loadResult() = loadState
    fun loadError() = error
    fun adCacheObject() = adapter
    fun parallelAd() = adapter
    fun adFactory() = adapter
    fun adLoader() = adapter
    fun loader() = adapter as AdLoader
    @Suppress("UNCHECKED_CAST")
    fun <T> sdkAd() = adapter as T

    fun setPlaceId(placeId: Int) = apply { this.placeId = placeId }
    fun setShowPlaceId(placeId: Int) = apply { showPlaceId = placeId }
    fun setPosition(position: Int) = apply { this.position = position }
    fun setCachePosition(position: Int) = setPosition(position)
    fun setPreAdConfig(preAdConfig: PreAdConfig) = apply { this.preAdConfig = preAdConfig; showPlaceId = preAdConfig.showPlaceId }
    fun setPendingCache(pending: Boolean) {
        pendingCache = pending
    }
    fun setShowId(id: String) {
        showId = id
    }
    fun bindAdId(id: String) = setShowId(id)
    fun setVersion(id: String) = setShowId(id)

    /** Starts the load [block] makes; its listener ends in [loaded] or [failed]. */
    fun runLoad(block: () -> Unit) {
        loadState = LoadState.LOADING
        loadTime = Date()
        block()
    }
    fun postLoad(block: () -> Unit) = runLoad(block)
    fun postToCache(block: () -> Unit) = runLoad(block)
    fun post(block: () -> Unit) = runLoad(block)

    fun loaded(info: AdInfo) = apply {
        val ready = synchronized(this) {
            adapter = info.adapter
            loadState = LoadState.READY
            onReady.toList().also { onReady.clear() }
        }
        ready.forEach { it() }
    }

    fun failed(adError: AdError) = apply {
        synchronized(this) {
            error = adError
            loadState = LoadState.FAILED
            onReady.clear()
        }
    }

    private fun params() = mapOf(
        "platform" to platform, "ad_unit_id" to adUnitId, "index" to index, "load_place_id" to loadPlaceId,
        "position" to position, "price" to showPrice, "show_id" to showId
    )

    fun eventBuilder(type: PlaceAdRequest) = preAdConfig.eventBuilder(type).setPlaceId(placeId).putAll(params())
    fun event(type: PlaceAdRequest) = eventBuilder(type)
    fun newEvent(type: PlaceAdRequest) = eventBuilder(type)
    fun builderFor(type: PlaceAdRequest) = eventBuilder(type)
    fun cacheEventBuilder(type: PlaceAdRequest) = eventBuilder(type).putAll(mapOf("from_cache" to true))
    fun statBuilder(statId: Int) = preAdConfig.statBuilder(statId).setPlaceId(placeId).putAll(params())
    fun eventBuilderById(statId: Int) = statBuilder(statId)

    fun tracker() = this
    fun track(context: Context, stage: PlaceAdRequest, build: (PlaceAdRequest) -> StatEvent) =
        AdEventReporter.report(context, build(stage))

    override fun toString() = "AdConfig(place=$placeId, platform=$platform, index=$index, state=$loadState, price=$showPrice)"
}
