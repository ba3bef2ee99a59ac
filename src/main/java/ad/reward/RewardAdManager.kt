package ad.reward

import ad.core.AdManagerBase
import ad.core.SdkAd
import ad.event.AdEventType.AD_LOADED
import ad.event.AdEventType.AD_PAID
import ad.event.AdEventType.BIDDING_SUCCESS
import ad.event.AdEventType.CLICK
import ad.event.AdEventType.SHOW_CHANCE
import ad.event.AdEventType.SHOW_SUCCESS
import ad.event.AdEventType.START_REQUEST
import ad.event.AdEventType.START_SHOW
import ad.event.CacheCheckStage.CHECK_CACHE
import ad.event.CacheCheckStage.CHECK_CACHE_LEGAL
import ad.track.PlaceAdRequest
import android.app.Activity
import android.content.Context
import android.os.ConditionVariable
import android.util.Log
import app.ads.BaseAdListener
import app.ads.RewardAdListener
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.TaskRunner
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.VipUtils
import common.CoroutineLauncher
import vast.model.AdConfig
import vast.model.AdError
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo
import vast.model.BaseSku
import vast.model.PreAdConfig

object RewardAdManager : AdManagerBase<SdkAd, RewardAdListener>() {

    private const val TAG = "AdManagerOfReward"

    val tag: String
        get() = TAG

    override fun loadAdFallback(context: Context, config: AdConfig, callback: BaseAdListener) {
        callback.onAdFailed(AdError.NO_REWARD)
    }

    /**
     * With no factory for the SDK type the result is NO_REWARD. A factory without a reward ad
     * gives LOAD_FAILED_BY_SDK_NOT_INIT instead. The load is scheduled only after ensureInit runs
     * its callback.
     */
    override fun load(context: Context, config: AdConfig, callback: BaseAdListener) {
        val adFactory = SdkFactoryRegistry.getFactory(config.sdkType())
        Log.i(TAG, "${tag}_${config.placeId()}: loadSdk: factory = $adFactory")
        if (adFactory != null) {
            val ad = adFactory.rewardAd()
            if (ad != null) {
                // 注册 sdk 加载任务
                SdkFactoryRegistry.ensureInit(context, adFactory) {
                    scheduleSdkLoad(config, ad, context, callback)
                }
            } else {
                callback.onAdFailed(AdError.LOAD_FAILED_BY_SDK_NOT_INIT)
            }
        } else {
            callback.onAdFailed(AdError.NO_REWARD)
        }
    }

    override fun showAdFallback(activity: Activity, config: AdConfig, callback: RewardAdListener) {
        callback.onAdShowFailed(AdError.NO_REWARD)
    }

    override fun show(activity: Activity, config: AdConfig, callback: RewardAdListener) {
        Log.i(TAG, "${tag}_${config.placeId()}")
        AdTracker.report(activity, config.newEvent(START_SHOW).build())
        val interval = TaskRunner()
        // Each SDK event goes to the caller first and is tracked after. The CLICK report goes
        // through the TaskRunner created for this show call.
        config.sdkAd<SdkAd>().show(activity, object : RewardAdListener {
            override fun onAdShown(adShowInfo: AdShowInfo) {
                Log.i(TAG, "${tag}_${config.placeId()}: showSdk: onAdShow: adShowInfo = $adShowInfo")
                callback.onAdShown(adShowInfo)
                AdTracker.report(activity, config.newEvent(SHOW_SUCCESS).build())
            }

            override fun onAdShowFailed(adError: AdError) {
                Log.i(TAG, "${tag}_${config.placeId()}: showSdk: onAdShowError: adError = $adError")
                callback.onAdShowFailed(adError)
            }

            override fun onAdPaid(adPaidInfo: AdPaidInfo) {
                Log.i(TAG, "${tag}_${config.placeId()}")
                callback.onAdPaid(adPaidInfo)
                AdTracker.report(activity, config.newEvent(AD_PAID).setPrice(adPaidInfo.price()).build())
            }

            override fun onAdClick() {
                Log.i(TAG, "${tag}_${config.placeId()}")
                callback.onAdClick()
                interval.submit {
                    AdTracker.report(activity, config.newEvent(CLICK).build())
                }
            }

            override fun onAdFailedToShow(adError: AdError) {
                Log.i(TAG, "${tag}_${config.placeId()}: showSdk: onRewardError: adError = $adError")
                callback.onAdFailedToShow(adError)
            }

            override fun onRewarded() {
                Log.i(TAG, "${tag}_${config.placeId()}")
                callback.onRewarded()
            }

            override fun onAdDismissed() {
                Log.i(TAG, "${tag}_${config.placeId()}")
                callback.onAdDismissed()
            }
        })
    }

    private fun scheduleSdkLoad(config: AdConfig, sdk: SdkAd, context: Context, callback: BaseAdListener) {
        Log.i(TAG, "${tag}_${config.placeId()}")
        config.post {
            loadSdkAd(sdk, context, config, callback)
        }
    }

    private fun loadSdkAd(sdk: SdkAd, context: Context, config: AdConfig, callback: BaseAdListener) {
        sdk.load(context, config, object : BaseAdListener {
            override fun onAdShowed(adInfo: AdInfo) {
                Log.i(TAG, "${tag}_${config.placeId()}: loadSdk: onAdLoaded: adInfo = $adInfo")
                callback.onAdShowed(adInfo)
            }

            override fun onAdFailed(adError: AdError) {
                Log.i(TAG, "${tag}_${config.placeId()}: loadSdk: onAdFailedToLoad: adError = $adError")
                callback.onAdFailed(adError)
            }

            override fun onAdClosed() {
                Log.i(TAG, "${tag}_${config.placeId()}")
                callback.onAdClosed()
            }
        })
    }

    /**
     * The isCacheLoading flag allows one refill at a time. A second call made while a refill is
     * running returns at once, and the flag is cleared only after preloadCacheAds has run through
     * every slot.
     */
    fun preloadCache(context: Context) {
        val placeId = 12
        Log.i(TAG, "${tag}_${placeId}")
        if (NetworkHelper.isNetworkConnected() && !canShowForPlace(context, placeId)) {
            if (isCacheLoading.getAndSet(true)) {
                return
            }
            ThreadUtil.execute {
                preloadCacheAds(placeId, context)
            }
        }
    }

    /**
     * Tries the cache first, at check position 0. On a miss it fetches a fresh ad, and if that
     * also yields nothing, loadOrShowAd polls the cache again at position 3.
     */
    fun loadCacheOrPull(activity: Activity, onNext: () -> Unit, onFailed: (AdError) -> Unit) {
        CoroutineLauncher.launch {
            val placeId = 12
            val fsPreAdConfig = PreAdConfig(placeId)
            // 尝试从缓存中获取
            val adCacheObject = loadCache(activity, fsPreAdConfig, 0)
            Log.i(TAG, "${tag}_${placeId}: loadCacheOrPull: adCache = $adCacheObject")
            if (adCacheObject != null) {
                adCacheObject
                    .setPlaceId(placeId)
                    .setCachePosition(0)
                val rewardEntityCallback = createRewardCallback(activity, adCacheObject, onNext, onFailed)
                showAd(activity, adCacheObject, rewardEntityCallback)
            } else {
                loadAdInternal(activity, fsPreAdConfig) { config ->
                    loadOrShowAd(activity, fsPreAdConfig, onNext, onFailed, config)
                }
            }
        }
    }

    /**
     * Takes at most one ad from the shared reward cache. Returns null when offline or when
     * canShowAd is true, and an empty cache starts a refill. cacheCheckPosition is only copied
     * into the events and the config, so callers can tell which check served the ad.
     */
    fun loadCache(context: Context, preAdConfig: PreAdConfig, cacheCheckPosition: Int): AdConfig? {
        val placeId = preAdConfig.placeId()
        Log.i(TAG, "${tag}_${placeId}")
        if (NetworkHelper.isNetworkConnected() && !canShowAd(context, preAdConfig)) {
            val adCacheObject = AdFactoryRegistry.sdkFactories
                .poll()
            Log.i(TAG, "${tag}_${placeId}: loadCache: adCache = $adCacheObject")
            AdTracker.report(context, preAdConfig.newEvent(START_REQUEST).build())
            AdTracker.report(context, preAdConfig.newEvent(CHECK_CACHE).setPosition(cacheCheckPosition).build())
            if (adCacheObject != null) {
                adCacheObject.setPlaceId(placeId)
                    .setCachePosition(cacheCheckPosition)
                AdTracker.report(context, adCacheObject.newEvent(CHECK_CACHE_LEGAL).build())
                val config = adCacheObject
                preAdConfig.track(context, AD_LOADED, config)
                preAdConfig.trackLazy(context, BIDDING_SUCCESS) { request: PlaceAdRequest ->
                    buildBidResult(config, request)
                }
            } else {
                preloadCache(context)
            }
            return adCacheObject
        }
        return null
    }

    fun canShowForPlace(context: Context, placeId: Int): Boolean {
        return canShowAd(context, PreAdConfig(placeId))
    }

    /**
     * When offline or VIP the supplier gets null straight away, and no fetch is started.
     */
    private fun loadAdInternal(activity: Activity, preAdConfig: PreAdConfig, adConfigSupplier: (AdConfig?) -> Unit) {
        val logPrefix: () -> String = {
            "loadAd: "
        }
        if (NetworkHelper.isNetworkConnected() && !canShowAd(activity, preAdConfig)) {
            fetchParallel(activity, preAdConfig) { config ->
                Log.i(TAG, "${tag}_${preAdConfig.logId()}: " + logPrefix() + "fetchParallel over adCacheObject = ${config.parallelAd()}")
                adConfigSupplier.invoke(config)
            }
        } else {
            adConfigSupplier.invoke(null)
        }
    }

    /**
     * A null adCacheObject means the fetch was skipped (offline or VIP) or returned nothing. The
     * cache is polled once more before the flow ends with NO_CACHE through doShowError.
     */
    private fun loadOrShowAd(activity: Activity, preAdConfig: PreAdConfig, doRewardDone: () -> Unit, doShowError: (AdError) -> Unit, adCacheObject: AdConfig?) {
        val aoWithRePull = adCacheObject?.takeIf { it.isValid() } ?: loadCache(activity, preAdConfig, 3)
        if (aoWithRePull != null) {
            showAd(activity, aoWithRePull, createRewardCallback(activity, aoWithRePull, doRewardDone, doShowError))
        } else {
            // 缓存都拿不到就直接结束吧
            doShowError.invoke(AdError.NO_CACHE)
        }
    }

    /**
     * Runs on a ThreadUtil worker. For each of cacheCount slots it starts one fetch and blocks on
     * the ConditionVariable until that fetch calls back, so fetches run one after another, never
     * in parallel. Only results that pass isValid are added, so the cache can end up with fewer
     * entries than cacheCount.
     */
    private fun preloadCacheAds(placeId: Int, context: Context) {
        val adCache = AdFactoryRegistry.sdkFactories
        val cacheCount = adCache.cacheCount()
        Log.i(TAG, "${tag}_${placeId}: cache: cacheCount = $cacheCount")
        (0 until cacheCount).forEach { _ ->
            val value = ConditionVariable()
            // 串行加载广告
            fetchParallel(context as Activity, PreAdConfig(placeId).setForCache(true)) {
                Log.i(TAG, "${tag}_${it.placeId()}: cache: fetchParallel over parallelAdBean = ${it.parallelAd()}")
                if (it.isValid()) {
                    adCache.add(it)
                }
                value.open()
            }
            value.block()
        }
        isCacheLoading.set(false)
    }

    /**
     * onNext runs only on onRewarded. Both show-failure callbacks go to onFailed, so a dismissal
     * without a reward calls neither of them.
     */
    private fun createRewardCallback(context: Context, config: AdConfig, onNext: () -> Unit, onFailed: (AdError) -> Unit) = object : RewardAdListener {
        override fun onAdShown(adShowInfo: AdShowInfo) {
            Log.i(TAG, "${tag}_${config.placeId()}: rewardCallback: onAdShow: adShowInfo = $adShowInfo")
            val version = adShowInfo.version()
            // An empty version keeps the one already stored on config.
            if (version.isNotEmpty()) {
                config.setVersion(version)
            }
        }

        // After a dismissal the cache slot just used is refilled for the next request.
        override fun onAdDismissed() {
            Log.i(TAG, "${tag}_${config.placeId()}")
            // 预加载缓存
            preloadCache(context)
        }

        override fun onAdShowFailed(adError: AdError) {
            Log.i(TAG, "${tag}_${config.placeId()}: rewardCallback: onAdShowError: adError = $adError")
            onFailed.invoke(adError)
        }

        override fun onAdFailedToShow(adError: AdError) {
            Log.i(TAG, "${tag}_${config.placeId()}: rewardCallback: onRewardError: adError = $adError")
            onFailed.invoke(adError)
        }

        override fun onRewarded() {
            Log.i(TAG, "${tag}_${config.placeId()}")
            onNext.invoke()
        }
    }

    /**
     * Returns true only for VIP users. Every load path here proceeds only when this is false, so
     * VIP users never load or pull from the cache. Each call also reports a SHOW_CHANCE event,
     * even when the result is only used as a guard.
     */
    fun canShowAd(context: Context, preAdConfig: PreAdConfig): Boolean {
        AdTracker.report(context, preAdConfig.newEvent(SHOW_CHANCE).build())
        return VipUtils.isVip(context)
    }

    private fun buildBidResult(config: AdConfig, request: PlaceAdRequest): BaseSku {
        return config.newEvent(request)
            .setPrice(config.price())
            .build()
    }
}
