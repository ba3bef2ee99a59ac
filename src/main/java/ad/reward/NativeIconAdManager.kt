/*
 * NativeIconAdManager loads and shows native icon ads through an API path and an SDK path. Loading
 * looks up a factory and its loader. If either is missing, the caller gets a single onAdFailed and
 * nothing is loaded. Otherwise the load runs inside config.postToCache through a listener that
 * logs and forwards each callback. Showing calls show on the AdLoader from config.adLoader() and
 * reports START_SHOW, SHOW_SUCCESS, AD_PAID with revenue, and CLICK through a per-show TaskRunner.
 * Only showApi adds a timeout; its job is kept in pendingTimeoutJob, which destroy cancels.
 */
package ad.reward

import ad.core.AdFactory
import ad.core.AdLoader
import ad.core.AdManagerBase
import com.galtenor.kxqp.ads.util.AdManager
import common.CoroutineLauncher
import ad.event.AdEventType
import android.app.Activity
import android.content.Context
import android.util.Log
import app.ads.BaseAdListener
import app.ads.NativeAdListener
import com.galtenor.kxqp.util.TaskRunner
import kotlinx.coroutines.Job
import vast.model.AdConfig
import vast.model.AdError as AdError2
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo
import vast.model.NativeAdInfo
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 广告管理器
 */
object NativeIconAdManager : AdManagerBase<AdLoader, NativeAdListener>() {
    private val TAG = "AdManagerOfNativeIcon"
    val logTag: String
        get() = TAG
    /**
     * Holds only the timeout of the latest showApi call; a second call overwrites the first job.
     */
    private var pendingTimeoutJob: Job? = null

    private var initialized = AtomicBoolean(true)

    // 日志标签为 logTag + "_" + 配置的标识
    private inline fun logD(config: AdConfig, message: () -> String) {
        // If tagIndex() returns 3, the tag is "AdManagerOfNativeIcon_3".
        Log.d("${logTag}_${config.tagIndex()}", message())
    }

    override fun loadApi(context: Context, config: AdConfig, callback: BaseAdListener) {
        // The factory is always looked up by the fixed key AdManager.API_PLATFORM here, whereas loadSdk uses
        // config.sdkType.
        val factory: AdFactory? = AdFactoryProvider.factoryFor(AdManager.API_PLATFORM)
        logD(config) { "loadApi: factory = $factory" }
        // Each failure path reports once to the callback and returns before anything is posted.
        if (factory == null) {
            callback.onAdFailed(AdError2.factoryNotFound())
            return
        }
        val loader = factory.loader()
        if (loader == null) {
            callback.onAdFailed(AdError2.loaderNotFound())
            return
        }
        // The load is deferred into config.postToCache, which receives the loader already resolved
        // above.
        config.postToCache {
            loadAdViaApi(loader, context, config, callback)
        }
    }

    private fun loadAdViaApi(
        loader: AdLoader,
        context: Context,
        config: AdConfig,
        callback: BaseAdListener
    ) {
        // All three callbacks pass to the caller unchanged; the log text for onAdShowed says
        // onAdLoaded.
        loader.load(context, config, object : BaseAdListener {
            override fun onAdShowed(adInfo: AdInfo) {
                logD(config) { "loadApi: onAdLoaded: adInfo = $adInfo" }
                callback.onAdShowed(adInfo)
            }

            override fun onAdFailed(adError: AdError2) {
                logD(config) { "loadApi: onAdFailedToLoad: adError = $adError" }
                callback.onAdFailed(adError)
            }

            override fun onAdClosed() {
                logD(config) { "loadApi: onAdClosed" }
                callback.onAdClosed()
            }
        })
    }


    override fun loadSdk(context: Context, config: AdConfig, callback: BaseAdListener) {
        val factory: AdFactory? = AdFactoryProvider.factoryFor(config.sdkType)
        logD(config) { "loadSdk: factory = $factory" }
        if (factory == null) {
            callback.onAdFailed(AdError2.factoryNotFound())
            return
        }
        val loader = factory.loader()
        if (loader == null) {
            callback.onAdFailed(AdError2.loaderNotFound())
            return
        }

        // The SDK path first waits for AdFactoryProvider.prepare on the factory, then loads
        // through postToCache, so it has one more deferral step than loadApi.
        AdFactoryProvider.prepare(context, factory) {
            loadAdViaSdk(config, loader, context, callback)
        }
    }

    private fun loadAdViaSdk(
        preAdConfig: AdConfig,
        loader: AdLoader,
        context: Context,
        listener: BaseAdListener
    ) {
        logD(preAdConfig) { "loadAdViaSdk" }
        preAdConfig.postToCache {
            loadAdDirect(loader, context, preAdConfig, listener)
        }
    }

    private fun loadAdDirect(
        loader: AdLoader,
        context: Context,
        config: AdConfig,
        callback: BaseAdListener
    ) {
        // The loader gets a NativeAdListener here, and only the three overridden callbacks pass to
        // the caller.
        loader.load(context, config, object : NativeAdListener {
            override fun onAdShowed(adInfo: AdInfo) {
                logD(config) { "loadSdk: onAdLoaded: adInfo = $adInfo" }
                callback.onAdShowed(adInfo)
            }

            override fun onAdFailed(adError: AdError2) {
                logD(config) { "loadSdk: onAdFailedToLoad: adError = $adError" }
                callback.onAdFailed(adError)
            }

            override fun onAdClosed() {
                logD(config) { "loadSdk: onAdClosed" }
                callback.onAdClosed()
            }
        })
    }

    override fun showApi(activity: Activity, config: AdConfig, callback: NativeAdListener) {
        // A timeout fires after 5 s (5000 ms) and reports a timeout error through onAdShowFailed
        // unless the show succeeds or fails first. Only the first outcome is passed to the caller.
        val settled = AtomicBoolean(false)
        val timeoutJob =
            CoroutineLauncher.launchDelayed(TimeUnit.SECONDS.toMillis(5L)) {
                // compareAndSet lets only one of timeout, shown or show-failed reach the caller,
                // whichever comes first.
                if (settled.compareAndSet(false, true)) {
                    onShowTimeout(callback)
                }
            }
        // The job is stored so that destroy can cancel it.
        pendingTimeoutJob = timeoutJob

        AdEventReporter.report(activity, config.eventBuilder(AdEventType.START_SHOW).build())

        // A TaskRunner is made for each show, and click reports are posted to it.
        val localTaskRunner = TaskRunner()
        (config.adLoader() as AdLoader).show(activity, object : NativeAdListener {
            override fun onAdShown(adShowInfo: AdShowInfo) {
                logD(config) { "showApi: onAdShow: adShowInfo = $adShowInfo" }
                // The timer is cancelled first; SHOW_SUCCESS is still reported even if the timeout
                // already delivered a failure.
                timeoutJob.cancel()
                if (settled.compareAndSet(false, true)) {
                    callback.onAdShown(adShowInfo)
                }
                AdEventReporter.report(activity, config.eventBuilder(AdEventType.SHOW_SUCCESS).build())
            }

            override fun onAdPaid(adPaidInfo: AdPaidInfo) {
                logD(config) { "showApi: onAdPaid: adPaidInfo = $adPaidInfo" }
                // onAdPaid has no settled check, so it is forwarded even after a timeout; the
                // AD_PAID event's price is adPaidInfo.revenue().
                callback.onAdPaid(adPaidInfo)
                AdEventReporter.report(
                    activity,
                    config.eventBuilder(AdEventType.AD_PAID).withPrice(adPaidInfo.revenue()).build()
                )
            }

            override fun onNativeLoaded(nativeS: NativeAdInfo) {
                logD(config) { "showApi: onAdInfoRelease: nativeS = $nativeS" }
                callback.onNativeLoaded(nativeS)
            }

            override fun onAdShowFailed(adError: AdError2) {
                logD(config) { "showApi: onAdShowError: adError = $adError" }
                timeoutJob.cancel()
                // If the timeout fired first, this error is dropped and the caller sees only the
                // timeout error.
                if (settled.compareAndSet(false, true)) {
                    callback.onAdShowFailed(adError)
                }
            }

            override fun onAdClick() {
                logD(config) { "showApi: onAdClicked" }
                callback.onAdClick()
                // The caller hears of the click at once; the CLICK report runs later on
                // localTaskRunner.
                localTaskRunner.post {
                    reportClick(activity, config)
                }
            }

            fun reportClick(activity: Activity, config: AdConfig) {
                AdEventReporter.report(activity, config.eventBuilder(AdEventType.CLICK).build())
            }
        })
    }

    private fun onShowTimeout(callback: NativeAdListener) {
        // A timeout reaches the caller as onAdShowFailed with timeoutError, the same callback a
        // real show failure uses.
        callback.onAdShowFailed(AdError2.timeoutError())
    }

    override fun showSdk(
        activity: Activity, config: AdConfig, callback: NativeAdListener
    ) {
        // Unlike showApi there is no timeout or settled flag, so every show and failure callback
        // is forwarded as it arrives.
        logD(config) { "showSdk" }

        AdEventReporter.report(activity, config.eventBuilder(AdEventType.START_SHOW).build())
        val localTaskRunner = TaskRunner()
        (config.adLoader() as AdLoader).show(activity, object : NativeAdListener {
            override fun onAdShown(adShowInfo: AdShowInfo) {
                logD(config) { "showSdk: onAdShow: adShowInfo = $adShowInfo" }
                val showId = adShowInfo.showId()
                // The showId is stored only when it is non-empty, so an empty id leaves any
                // earlier value on config.
                if (showId.isNotEmpty()) {
                    config.setShowId(showId)
                }
                callback.onAdShown(adShowInfo)
                // The SHOW_SUCCESS event is built after setShowId has run.
                AdEventReporter.report(activity, config.eventBuilder(AdEventType.SHOW_SUCCESS).build())
            }

            override fun onAdPaid(adPaidInfo: AdPaidInfo) {
                logD(config) { "showSdk: onAdPaid: onAdPaid = $adPaidInfo" }
                callback.onAdPaid(adPaidInfo)
                AdEventReporter.report(
                    activity,
                    config.eventBuilder(AdEventType.AD_PAID).withPrice(adPaidInfo.revenue()).build()
                )
            }

            override fun onNativeLoaded(nativeS: NativeAdInfo) {
                logD(config) { "showSdk: onAdInfoRelease: nativeS = $nativeS" }
                callback.onNativeLoaded(nativeS)
            }

            override fun onAdShowFailed(adError: AdError2) {
                logD(config) { "showSdk: onAdShowError: adError = $adError" }
                callback.onAdShowFailed(adError)
            }

            override fun onAdClick() {
                logD(config) { "showSdk: onAdClicked" }
                callback.onAdClick()
                localTaskRunner.post {
                    reportClick(activity, config)
                }
            }

            fun reportClick(activity: Activity, config: AdConfig) {
                AdEventReporter.report(activity, config.eventBuilder(AdEventType.CLICK).build())
            }
        })
    }

    /**
     * Cancels pendingTimeoutJob, the timeout of the most recent showApi call.
     */
    @JvmStatic
    fun destroy(context: Context) {
        pendingTimeoutJob?.cancel()
        // It is cleared after cancelling, so a second destroy has nothing to cancel.
        pendingTimeoutJob = null
        initialized.set(true)
    }

    @JvmStatic
    fun fetchAdList(activity: Activity, callback: (List<NativeAdInfo>) -> Unit) {
    }
}
