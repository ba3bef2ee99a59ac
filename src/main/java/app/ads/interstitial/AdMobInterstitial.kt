package app.ads.interstitial

import ad.core.AdFactory
import ad.core.SdkFactory
import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.FullScreenAdListener
import app.ads.nativead.AdMobNative
import app.ads.request.AdRequestHelper
import app.common.RevenueUtil
import com.galtenor.kxqp.util.LogUtil
import common.CoroutineLauncher as CoroutineHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import vast.model.AdConfig
import vast.model.AdError as AdError2
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo

/**
 * Full-screen (interstitial) adapter of AdMob, for the splash places (AdManagerOfSplash): load() keeps
 * the loaded ad on this instance, and show() plays it with callbacks routed to the caller's
 * FullScreenAdListener.
 */
class AdMobInterstitial(override val sdk: SdkFactory) : AdFactory {
    private lateinit var config: AdConfig
    private var interstitialAd: InterstitialAd? = null

    override fun load(context: Context, config: AdConfig, listener: BaseAdListener) {
        this.config = config
        CoroutineHelper.launch {
            InterstitialAd.load(context, config.adUnitId, AdRequestHelper.build(), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    LogUtil.d("AdMobInterstitial_" + config.index, "onAdFailedToLoad: loadAdError = $loadAdError")
                    listener.onAdFailed(AdError2(loadAdError.code, loadAdError.message))
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    // Stored before notifying, so a listener that shows straight away finds it.
                    interstitialAd = ad
                    listener.onAdShowed(AdInfo(this@AdMobInterstitial, ad.responseInfo))
                }
            })
        }
    }

    override fun show(activity: Activity, listener: FullScreenAdListener) {
        val interstitialAd = interstitialAd ?: return listener.onAdShowFailed(AdError2.notLoaded())
        this.interstitialAd = null
        interstitialAd.setOnPaidEventListener(OnPaidEventListener { adValue ->
            listener.onAdPaid(AdPaidInfo(RevenueUtil.fromMicros(adValue.valueMicros)))
        })
        interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdClicked() = listener.onAdClick()

            override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                LogUtil.d("AdMobInterstitial_" + config.index, "onAdFailedToShowFullScreenContent: adError = $adError")
                listener.onAdShowFailed(AdError2(adError.code, adError.message))
            }

            override fun onAdImpression() = listener.onAdShown(AdShowInfo(interstitialAd.responseInfo))
        })
        interstitialAd.show(activity)
    }

    override fun loader() = AdMobNative()
}
