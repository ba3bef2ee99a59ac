package app.ads.nativead

import ad.core.AdLoader
import android.app.Activity
import android.content.Context
import android.widget.TextView
import app.ads.BaseAdListener
import app.ads.NativeAdListener
import app.ads.request.AdRequestHelper
import app.common.RevenueUtil
import com.galtenor.kxqp.util.LogUtil
import common.CoroutineLauncher as CoroutineHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import vast.model.AdConfig
import vast.model.AdError as AdError2
import vast.model.AdEventInfo
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo
import vast.model.NativeAdInfo
import com.google.android.gms.ads.AdLoader as SdkAdLoader

/**
 * Native adapter of AdMob, for the native banners (NativeAdManager, NativeIconAdManager): load() keeps
 * the loaded ad on this instance, and show() hands it to the caller as a native banner page, whose
 * impression and clicks then reach the caller's NativeAdListener.
 */
class AdMobNative : AdLoader {
    private var nativeAd: NativeAd? = null
    private var showListener: NativeAdListener? = null

    override fun load(context: Context, config: AdConfig, listener: BaseAdListener) {
        CoroutineHelper.launch {
            SdkAdLoader.Builder(context, config.adUnitId)
                .forNativeAd { ad ->
                    nativeAd = ad
                    listener.onAdShowed(AdInfo(this@AdMobNative, ad.responseInfo))
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        LogUtil.d("AdMobNative_" + config.index, "onAdFailedToLoad: placeId = ${config.placeId()}, loadAdError = $loadAdError")
                        listener.onAdFailed(AdError2(loadAdError.code, loadAdError.message))
                    }

                    override fun onAdImpression() {
                        showListener?.onAdShown(AdShowInfo(nativeAd?.responseInfo))
                    }

                    override fun onAdClicked() {
                        showListener?.onAdClick()
                    }
                })
                .build()
                .loadAd(AdRequestHelper.build())
        }
    }

    override fun show(activity: Activity, listener: NativeAdListener) {
        val nativeAd = nativeAd ?: return listener.onAdShowFailed(AdError2.notLoaded())
        showListener = listener
        nativeAd.setOnPaidEventListener(OnPaidEventListener { adValue ->
            listener.onAdPaid(AdPaidInfo(RevenueUtil.fromMicros(adValue.valueMicros)))
        })
        val headline = TextView(activity).apply { text = nativeAd.headline }
        val page = NativeAdView(activity).apply {
            addView(headline)
            setHeadlineView(headline)
            setNativeAd(nativeAd)
        }
        val dot = AdEventInfo.create(activity, page, null, null).getView()
        listener.onNativeLoaded(NativeAdInfo(nativeAd))
        // A native page (type 1) that counts as a loaded banner.
        listener.onNativeBannerLoaded(object : AdEventInfo(page, dot, nativeAd.headline, nativeAd.body) {
            override fun getType() = 1
            override fun isLoaded() = true
        })
    }
}
