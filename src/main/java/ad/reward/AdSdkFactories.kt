package ad.reward

import ad.core.AdFactory
import ad.core.SdkFactory
import android.content.Context
import app.ads.interstitial.AdMobInterstitial
import app.ads.nativead.AdMobNative
import app.ads.reward.AdMobReward
import com.google.android.gms.ads.MobileAds

/**
 * The ad networks by platform code. AdMob (9) brings full-screen (AdMobInterstitial), native
 * (AdMobNative) and rewarded ads (AdMobReward); other networks find no factory.
 */
object AdSdkFactories {
    private val adMob = object : SdkFactory {
        override fun init(context: Context, onReady: () -> Unit) = MobileAds.initialize(context) { onReady() }
        override fun adFactory() = AdMobInterstitial(this)
        override fun createLoader() = AdMobNative()
        override fun rewardAd() = AdMobReward()
    }
    private val sdks = mapOf(9 to adMob)

    fun get(platform: Int) = sdks[platform]
    fun getFactory(platform: Int) = get(platform)
    fun factoryFor(platform: Int) = get(platform)?.adFactory()

    /** Readies [sdk], then runs [onReady]. */
    fun init(context: Context, sdk: SdkFactory, onReady: () -> Unit) = sdk.init(context, onReady)
    fun ensureInit(context: Context, sdk: SdkFactory, onReady: () -> Unit) = init(context, sdk, onReady)
    fun prepareFactory(context: Context, sdk: SdkFactory, onReady: () -> Unit) = init(context, sdk, onReady)
    fun prepare(context: Context, factory: AdFactory, onReady: () -> Unit) = init(context, factory.sdk, onReady)
}

typealias AdFactoryProvider = AdSdkFactories
typealias NativeAdFactoryRegistry = AdSdkFactories
typealias SdkFactoryRegistry = AdSdkFactories
