/*
 * Fills a NativeBanner with native ads and refreshes it on a timer, and shows and loads single
 * native ads in API or SDK mode. fetchNativeAds first checks the network, the activity, the splash
 * block and the banner count. It then claims the canFetch gate and starts one retried request per
 * banner slot. When every slot has reported back, scheduleFetch waits the refresh interval, and
 * fetchIfVisible reopens the gate and fetches again if the window is visible. showApi adds a 5
 * second show timeout guarded by a one-shot flag; showSdk has no timeout. loadApi and loadSdk
 * resolve a factory and a loader, or report which one is missing.
 */
package ad.reward

import android.app.Activity
import android.content.Context
import android.view.View
import app.ads.BaseAdListener
import app.ads.NativeAdListener
import ad.core.AdLoader
import ad.core.AdManagerBase
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.ads.view.NativeBanner
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.TaskRunner
import common.CoroutineLauncher
import ad.event.AdEventType
import prefs.SharedPrefsUtil
import vast.model.AdConfig
import vast.model.AdError as AdError2
import vast.model.AdEventInfo
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo
import vast.model.PreAdConfig
import kotlinx.coroutines.Job
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 原生广告管理器
 *
 * 职责：
 * - 管理原生广告的展示与加载
 * - 处理展示超时（5秒）和成功回调
 * - 支持多个广告位的并发请求
 * - 实现 API 和 SDK 两种模式
 */
object NativeAdManager : AdManagerBase<AdLoader, NativeAdListener>() {

    /**
     * This is the pending refresh job. scheduleFetch replaces it, and cancelFetch cancels and
     * clears it.
     */
    private var timeoutJob: Job? = null
    /**
     * Returned by getLogTag.
     */
    private val tag = "AdManagerOfNative"
    /**
     * The default place (5); a fetch's place keys its block check, refresh interval and every
     * PreAdConfig built for it.
     */
    private const val placeId = 5

    /**
     * While true, the next fetchNativeAds may pass its frequency check. getAndSet(false) claims
     * it, so later calls stop there until fetchIfVisible or cancelFetch sets it back to true.
     */
    private var canFetch = AtomicBoolean(true)

    @JvmStatic
    fun cancelFetch(context: Context) {
        timeoutJob?.cancel()
        timeoutJob = null
        canFetch.set(true)
    }

    @JvmStatic
    fun fetchNative(activity: Activity, nativeBanner: NativeBanner, placeId: Int = NativeAdManager.placeId) {
        fetchNativeAds(activity, nativeBanner, placeId)
    }

    private fun reportTimeout(callback: NativeAdListener) {
        callback.onAdShowFailed(AdError2.timeoutError())
    }

    private fun scheduleFetch(activity: Activity, nativeBanner: NativeBanner, placeId: Int) {
        // The old job is cancelled before it is replaced, so this path leaves only one refresh
        // waiting.
        timeoutJob?.cancel()
        // The refresh interval comes back in seconds and is converted for the delay; for example,
        // 30 becomes 30000 ms.
        val delaySeconds = AdManager.getRefreshSeconds(activity, placeId)
        timeoutJob = CoroutineLauncher.launchDelayed(TimeUnit.SECONDS.toMillis(delaySeconds)){
            fetchIfVisible(activity, nativeBanner, placeId)
        }
    }

    private fun fetchIfVisible(activity: Activity, banner: NativeBanner, placeId: Int) {
        // The gate reopens before the visibility check, so it stays open for a later call even
        // when nothing is fetched here.
        canFetch.set(true)
        // When the window is hidden, nothing is fetched and no new refresh is scheduled. The timer
        // chain stops until fetchNativeAds is called again.
        if (activity.window.decorView.visibility == View.VISIBLE) {
            fetchNativeAds(activity, banner, placeId)
        }
    }

    @JvmStatic
    fun fetchNativeAds(activity: Activity, nativeBanner: NativeBanner, placeId: Int = NativeAdManager.placeId) {
        CoroutineLauncher.launch {
            // With no network or an invalid activity, the coroutine ends without reporting any
            // event.
            if (NetworkHelper.isNetworkConnected() && !DialogUtil.isActivityInvalid(activity)) {
                val isBlocked = AdManagerOfSplash.isFpSplashBlocked(activity,placeId)
                if (isBlocked) {
                    return@launch
                }
                // One request is made per slot. Zero or fewer slots ends the fetch before any
                // event is reported.
                val bannerCount = NativeBanner.getBannerCount(activity)
                if (bannerCount <= 0) {
                    return@launch
                }
                val preAdConfig = PreAdConfig(placeId)
                // FREQUENCY_CHECK is reported before the gate, so it is sent even when the gate
                // turns the call away. FREQUENCY_SUCCESS is sent only after the gate is claimed.
                AdEventReporter.report(activity, preAdConfig.forEvent(AdEventType.FREQUENCY_CHECK).build())
                if (!canFetch.getAndSet(false)) {
                    return@launch
                }
                AdEventReporter.report(activity, preAdConfig.forEvent(AdEventType.FREQUENCY_SUCCESS).build())
                AdEventReporter.report(activity, preAdConfig.forEvent(AdEventType.CONFIG_LEGAL).build())

                // The first loaded ad replaces the banner's content through setInfo. Each later ad
                // in this round is appended through addInfo.
                var isFirstLoad = true
                var finishedCount = 0

                // 所有广告位请求结束后，安排下一次拉取
                fun countDown() {
                    finishedCount += 1
                    // Equality fires the schedule exactly once per round. With bannerCount 3, the
                    // third finished slot calls scheduleFetch.
                    if (finishedCount == bannerCount) {
                        scheduleFetch(activity, nativeBanner, placeId)
                    }
                }

                fun fetchOne(config: AdConfig) {
                    // Outside API mode the slot counts as finished at once, without loading
                    // anything.
                    if (DialogUtil.isApiMode(activity)) {
                        dispatchLoad(activity, config, object : NativeAdListener {
                            override fun onNativeBannerLoaded(nativeBannerInfo: AdEventInfo) {
                                // This return skips countDown, so the round never reaches
                                // bannerCount. No refresh is scheduled, and canFetch stays false
                                // until cancelFetch is called.
                                if (DialogUtil.isActivityInvalid(activity)) return
                                if (isFirstLoad) {
                                    isFirstLoad = false
                                    nativeBanner.setInfo(nativeBannerInfo)
                                } else {
                                    nativeBanner.addInfo(nativeBannerInfo)
                                }
                                countDown()
                            }

                            override fun onAdShowFailed(adError: AdError2) {
                                // A failed slot still counts, so one failure does not hold back
                                // the next refresh.
                                countDown()
                            }
                        })
                    } else {
                        countDown()
                    }
                }

                // Slots are numbered from 1. The number is only passed along through the retries.
                val adRange = 1..bannerCount
                adRange.forEach {
                    AdEventReporter.report(activity, preAdConfig.forEvent(AdEventType.START_REQUEST).build())
                    fetchWithRetry(activity, preAdConfig, it, 1) { config ->
                        fetchOne(config)
                    }
                }
                // The timestamp is written once every slot request has been started, without
                // waiting for any of them to finish.
                val prefName = "adSwitcherTime"
                val key = "native_last_time"
                SharedPrefsUtil.putLong(activity, prefName, key, System.currentTimeMillis())
            } else {
                return@launch
            }
        }
    }

    private fun fetchWithRetry(
        activity: Activity,
        preAdConfig: PreAdConfig,
        position: Int,
        failedCount: Int,
        adConfigSupplier: (AdConfig) -> Unit
    ) {
        // An invalid activity ends the chain without calling the supplier, so that slot never
        // counts down.
        if (DialogUtil.isActivityInvalid(activity)) return
        fetchParallel(activity, preAdConfig) { adConfig ->
            if (adConfig.loadState.isReady()) {
                adConfigSupplier.invoke(adConfig)
            } else {
                // failedCount starts at 1, so at most three fetchParallel calls are made. After
                // the third attempt returns a config that is not ready, that config is passed on
                // anyway, and the load is left to fetchOne.
                if (failedCount < 3) {
                    fetchWithRetry(activity, preAdConfig, position, failedCount + 1, adConfigSupplier)
                } else {
                    adConfigSupplier.invoke(adConfig)
                }
            }
        }
    }

    override fun showApi(activity: Activity, config: AdConfig, callback: NativeAdListener) {
        // Whichever of the timeout, onAdShown or onAdShowFailed arrives first wins this flag. Only
        // that one reaches the callback.
        val finished = AtomicBoolean(false)
        // If neither shown nor failed arrives within 5 seconds, the caller receives a timeout
        // error.
        val delayJob = CoroutineLauncher.launchDelayed(TimeUnit.SECONDS.toMillis(5L)) {
            if (finished.compareAndSet(false, true)) {
                reportTimeout(callback)
            }
        }
        AdEventReporter.report(activity, config.event(AdEventType.START_SHOW).build())
        val runner = TaskRunner()

        val loader: AdLoader = config.loader()
        fun reportClick() {
            AdEventReporter.report(activity, config.event(AdEventType.CLICK).build())
        }

        loader.show(activity, object : NativeAdListener {
            override fun onAdShown(adShowInfo: AdShowInfo) {
                // The timeout is cancelled before the flag check, so a late show still stops the
                // job.
                delayJob.cancel()
                if (finished.compareAndSet(false, true)) {
                    callback.onAdShown(adShowInfo)
                }
                // SHOW_SUCCESS is reported even when the timeout has already answered the
                // callback.
                AdEventReporter.report(activity, config.event(AdEventType.SHOW_SUCCESS).build())
            }

            override fun onAdClick() {
                callback.onAdClick()
                // The caller hears about the click first. The CLICK report is posted through the
                // runner rather than sent inline.
                runner.post(::reportClick)
            }

            override fun onNativeBannerLoaded(nativeBannerInfo: AdEventInfo) {
                callback.onNativeBannerLoaded(nativeBannerInfo)
            }

            override fun onAdPaid(adPaidInfo: AdPaidInfo) {
                callback.onAdPaid(adPaidInfo)
                // The paid value from the callback is attached to the AD_PAID event.
                AdEventReporter.report(activity, config.event(AdEventType.AD_PAID).withPaid(adPaidInfo.paidValue).build())
            }

            override fun onAdShowFailed(adError: AdError2) {
                delayJob.cancel()
                if (finished.compareAndSet(false, true)) {
                    callback.onAdShowFailed(adError)
                }
            }
        })
    }

    override fun showSdk(activity: Activity, config: AdConfig, callback: NativeAdListener) {
        AdEventReporter.report(activity, config.event(AdEventType.START_SHOW).build())
        val runner = TaskRunner()

        val loader: AdLoader = config.loader()
        fun reportClick() {
            AdEventReporter.report(activity, config.event(AdEventType.CLICK).build())
        }

        loader.show(activity, object : NativeAdListener {
            override fun onAdShown(adShowInfo: AdShowInfo) {
                // The ad id is bound to the config only when the SDK gives a non-empty one.
                val adId = adShowInfo.adId
                if (adId.isNotEmpty()) {
                    config.bindAdId(adId)
                }
                // SDK mode has no timeout or one-shot flag, so every show or failure goes straight
                // to the caller.
                callback.onAdShown(adShowInfo)
                AdEventReporter.report(activity, config.event(AdEventType.SHOW_SUCCESS).build())
            }

            override fun onAdClick() {
                callback.onAdClick()
                runner.post(::reportClick)
            }

            override fun onNativeBannerLoaded(nativeBannerInfo: AdEventInfo) {
                callback.onNativeBannerLoaded(nativeBannerInfo)
            }

            override fun onAdPaid(adPaidInfo: AdPaidInfo) {
                callback.onAdPaid(adPaidInfo)
                AdEventReporter.report(activity, config.event(AdEventType.AD_PAID).withPaid(adPaidInfo.paidValue).build())
            }

            override fun onAdShowFailed(adError: AdError2) {
                callback.onAdShowFailed(adError)
            }
        })
    }

    fun getLogTag(): String = tag

    override fun loadApi(context: Context, config: AdConfig, callback: BaseAdListener) {
        // API mode always uses factory type AdManager.API_PLATFORM and ignores config.sdkType.
        val factory = NativeAdFactoryRegistry.getFactory(AdManager.API_PLATFORM)
        // A missing factory reports factoryNotFound and returns before any loader is made.
        val loader = if (factory != null) {
            factory.createLoader()
        } else {
            callback.onAdFailed(AdError2.factoryNotFound())
            return
        }
        // A factory that yields no loader reports loaderNotFound instead of loading.
        if (loader != null) {
            // The loader's callbacks are forwarded to the caller unchanged.
            config.postLoad {
                loader.load(context, config, object : BaseAdListener {
                    override fun onAdShowed(adInfo: AdInfo) {
                        callback.onAdShowed(adInfo)
                    }

                    override fun onAdFailed(adError: AdError2) {
                        callback.onAdFailed(adError)
                    }

                    override fun onAdClosed() {
                        callback.onAdClosed()
                    }
                })
            }
        } else {
            callback.onAdFailed(AdError2.loaderNotFound())
        }
    }

    override fun loadSdk(context: Context, config: AdConfig, callback: BaseAdListener) {
        // SDK mode picks the factory by config.sdkType, unlike API mode.
        val factory = NativeAdFactoryRegistry.getFactory(config.sdkType)
        val loader = if (factory != null) {
            factory.createLoader()
        } else {
            callback.onAdFailed(AdError2.factoryNotFound())
            return
        }
        if (loader != null) {
            // The factory is prepared first, and the load is queued through postLoad only inside
            // prepareFactory's callback.
            NativeAdFactoryRegistry.prepareFactory(context, factory) {
                config.postLoad {
                    loader.load(context, config, object : BaseAdListener {
                        override fun onAdShowed(adInfo: AdInfo) {
                            callback.onAdShowed(adInfo)
                        }

                        override fun onAdFailed(adError: AdError2) {
                            callback.onAdFailed(adError)
                        }

                        override fun onAdClosed() {
                            callback.onAdClosed()
                        }
                    })
                }
            }
        } else {
            callback.onAdFailed(AdError2.loaderNotFound())
        }
    }
}
