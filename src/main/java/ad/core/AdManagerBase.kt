package ad.core

import ad.event.AdEventType
import ad.reward.AdEventReporter
import ad.reward.CachePoolUtil
import android.app.Activity
import android.content.Context
import app.ads.AdInteractionListener
import app.ads.BaseAdListener
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.LogUtil
import vast.model.AdConfig
import vast.model.AdError
import vast.model.AdInfo
import vast.model.PreAdConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The ad managers' common logic. A request ([fetchParallel]) loads one ad from every network the
 * server offers for the place (AdManager.getPlatforms), all at once, and answers with the best-priced
 * one that loaded, or with a failed one when none did; in the cache test group the other loaded ads go
 * to the cache pool (CachePoolUtil). Showing checks the ad is loaded, then takes the API path (the
 * app's own ads, platform [AdManager.API_PLATFORM]) or the network's SDK path. Subclasses supply the
 * load and show of each path: loadApi/loadSdk and showApi/showSdk, or (RewardAdManager)
 * loadAdFallback/load and showAdFallback/show.
 */
abstract class AdManagerBase<F, L : AdInteractionListener> {
    /** Set while a cache refill runs, so that only one runs at a time. */
    val isCacheLoading = AtomicBoolean(false)
    fun cacheRequesting() = isCacheLoading

    fun logd(tag: String, message: () -> String) = LogUtil.log(tag, message)

    open fun loadApi(context: Context, config: AdConfig, callback: BaseAdListener) = callback.onAdFailed(AdError.sdkMissing())
    open fun loadSdk(context: Context, config: AdConfig, callback: BaseAdListener) = callback.onAdFailed(AdError.sdkMissing())
    open fun loadAdFallback(context: Context, config: AdConfig, callback: BaseAdListener) = loadApi(context, config, callback)
    open fun load(context: Context, config: AdConfig, callback: BaseAdListener) = loadSdk(context, config, callback)

    open fun showApi(activity: Activity, config: AdConfig, callback: L) = callback.onAdShowFailed(AdError.notLoaded())
    open fun showSdk(activity: Activity, config: AdConfig, callback: L) = callback.onAdShowFailed(AdError.notLoaded())
    open fun showAdFallback(activity: Activity, config: AdConfig, callback: L) = showApi(activity, config, callback)
    open fun show(activity: Activity, config: AdConfig, callback: L) = when {
        !config.isLoaded() -> callback.onAdShowFailed(AdError.notLoaded())
        config.isApi() -> showApi(activity, config, callback)
        else -> showSdk(activity, config, callback)
    }

    /** Shows a loaded ad; an ad that did not load fails at once with notLoaded. */
    fun showAd(activity: Activity, config: AdConfig, callback: L) = when {
        !config.isLoaded() -> callback.onAdShowFailed(AdError.notLoaded())
        config.isApi() -> showAdFallback(activity, config, callback)
        else -> show(activity, config, callback)
    }
    fun dispatchLoad(activity: Activity, config: AdConfig, callback: L) = showAd(activity, config, callback)

    fun fetchParallel(context: Context, preAdConfig: PreAdConfig, onResult: (AdConfig) -> Unit) {
        val configs = AdManager.getPlatforms(context, preAdConfig.placeId()).mapIndexed { i, platform -> AdConfig(preAdConfig, platform, i) }
        logd("${javaClass.simpleName}_${preAdConfig.logId()}") { "fetchParallel: platforms = ${configs.map { it.platform }}" }
        if (configs.isEmpty()) {
            onResult(AdConfig(preAdConfig, 0, 0).failed(AdError.NO_CACHE))
            return
        }
        val left = AtomicInteger(configs.size)
        fun done() {
            if (left.decrementAndGet() > 0) return
            val loaded = configs.filter { it.isLoaded() }
            loaded.forEach { preAdConfig.reportAdEvent(context, AdEventType.AD_LOADED, it) }
            val best = loaded.maxByOrNull { it.price() }
            if (best != null) {
                preAdConfig.reportBuiltEvent(context, AdEventType.BIDDING_SUCCESS) { best.eventBuilder(it).setRevenue(best.price()).build() }
                if (AbTestHelper.isTestGroup()) {
                    if (preAdConfig.isForCache) CachePoolUtil.addCache1(best) else CachePoolUtil.addCache2(best, loaded - best)
                }
            }
            onResult(best ?: configs.first())
        }
        configs.forEach { config ->
            val listener = object : BaseAdListener {
                override fun onAdShowed(adInfo: AdInfo) = config.loaded(adInfo).let { done() }
                override fun onAdFailed(adError: AdError) = config.failed(adError).let { done() }
            }
            if (config.isApi()) loadAdFallback(context, config, listener) else load(context, config, listener)
        }
    }
}
