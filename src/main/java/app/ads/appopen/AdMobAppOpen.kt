package app.ads.appopen

import android.app.Activity
import android.content.Context
import app.ads.request.AdRequestHelper
import com.galtenor.kxqp.ads.base.AppOpenAd
import com.galtenor.kxqp.ads.base.BaseAppOpen
import com.galtenor.kxqp.ads.callback.AdCallback
import com.galtenor.kxqp.ads.listener.AppOpenAdListener
import com.galtenor.kxqp.ads.model.AdRequest
import com.galtenor.kxqp.util.LogUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd as SdkAppOpenAd

/**
 * App-open adapter of AdMob (InitFactory's AdMob factory): one loaded over an activity is shown there
 * at once, and the listener hears when it is done; one loaded for the app-open cache is returned
 * straight away and fills in the background (shown unfilled, it only finishes).
 */
class AdMobAppOpen : BaseAppOpen {
    override fun load(context: Context, request: AdRequest, listener: AppOpenAdListener) {
        AdMobAppOpenAd(request.position).load(context) { ad ->
            val activity = context as? Activity
            if (ad != null && activity != null) {
                ad.show(activity, object : AdCallback {
                    override fun onAdShowed() {}
                    override fun onAdDismissed() {}
                    override fun onAdFinish() = listener.onFinish()
                })
            } else {
                listener.onFinish()
            }
        }
    }

    override fun load(context: Context, request: AdRequest): AppOpenAd =
        AdMobAppOpenAd(request.position).apply { load(context) {} }

    /** One AdMob app-open ad for [position]; it holds the SDK's ad once filled. */
    private class AdMobAppOpenAd(private val position: Int) : AppOpenAd() {
        private var appOpenAd: SdkAppOpenAd? = null

        /** Loads; [onResult] gets this ad when it filled, else null. */
        fun load(context: Context, onResult: (AdMobAppOpenAd?) -> Unit) {
            SdkAppOpenAd.load(context, AD_UNIT_ID, AdRequestHelper.build(), object : SdkAppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    LogUtil.d("AdMobAppOpen_$position", "onAdFailedToLoad: loadAdError = $loadAdError")
                    onResult(null)
                }

                override fun onAdLoaded(ad: SdkAppOpenAd) {
                    appOpenAd = ad
                    onResult(this@AdMobAppOpenAd)
                }
            })
        }

        override fun show(activity: Activity, callback: AdCallback) {
            // An ad shows once; one that never filled finishes at once.
            val appOpenAd = appOpenAd ?: return callback.onAdFinish()
            this.appOpenAd = null
            appOpenAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() = callback.onAdShowed()

                override fun onAdDismissedFullScreenContent() {
                    callback.onAdDismissed()
                    callback.onAdFinish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.d("AdMobAppOpen_$position", "onAdFailedToShowFullScreenContent: adError = $adError")
                    callback.onAdFinish()
                }
            })
            appOpenAd.show(activity)
        }
    }

    companion object {
        /** The app-open unit the older app-open manager (AppOpenManager) named. */
        private const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    }
}
