package com.galtenor.kxqp.ads.base

import ad.core.SdkAd
import ad.reward.AdSdkFactories
import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import com.galtenor.kxqp.ads.callback.RewardAdCallback
import vast.model.AdConfig
import vast.model.AdError
import vast.model.AdInfo
import vast.model.AdShowInfo
import vast.model.PreAdConfig
import app.ads.RewardAdListener as PlayListener

/**
 * The reward page's rewarded video of one network ([platform]), at the reward place (12). It loads
 * through that network's rewarded adapter (AdSdkFactories; AdMobReward for AdMob), plays once, and
 * tells the page through its [RewardAdCallback].
 */
class RewardAd(private val platform: Int) {
    /** What the network said about a load, show or click (no error for a click). */
    class RewardAdListener(@JvmField val error: AdError?)

    private var activity: Activity? = null
    private var callback: RewardAdCallback? = null
    private var config: AdConfig? = null

    fun isLoaded() = config?.isLoaded() == true
    fun isLoading() = config?.loadState == AdConfig.LoadState.LOADING

    /** Loads unless an ad is loaded or loading already. */
    fun preload(context: Context, callback: RewardAdCallback) {
        if (isLoaded() || isLoading()) this.callback = callback else load(context, callback)
    }

    fun load(context: Context, callback: RewardAdCallback) {
        activity = context as? Activity
        this.callback = callback
        val config = AdConfig(PreAdConfig(12), platform, 0).also { this.config = it }
        val sdk = AdSdkFactories.get(platform)
        val ad = sdk?.rewardAd() ?: return callback.onAdLoadFailed(RewardAdListener(config.failed(AdError.NO_REWARD).loadError()))
        config.runLoad {
            sdk.init(context) {
                ad.load(context, config, object : BaseAdListener {
                    override fun onAdShowed(adInfo: AdInfo) { config.loaded(adInfo).let { this@RewardAd.callback?.onAdLoaded() } }
                    override fun onAdFailed(adError: AdError) { RewardAdListener(config.failed(adError).loadError()).let { this@RewardAd.callback?.onAdLoadFailed(it) } }
                })
            }
        }
    }

    /** Plays the loaded ad once; without one the page hears a show failure. */
    fun show() {
        val activity = activity
        val config = config?.takeIf { it.isLoaded() }
        val callback = callback ?: return
        if (activity == null || config == null) return callback.onAdShowFailed(RewardAdListener(AdError.notLoaded()))
        this.config = null
        config.sdkAd<SdkAd>().show(activity, object : PlayListener {
            override fun onAdShown(adShowInfo: AdShowInfo) = callback.onAdOpened()
            override fun onAdClick() = callback.onAdClicked(RewardAdListener(null))
            override fun onAdShowFailed(adError: AdError) = callback.onAdShowFailed(RewardAdListener(adError))
            override fun onAdFailedToShow(adError: AdError) = callback.onAdShowFailed(RewardAdListener(adError))
            override fun onRewarded() = callback.onRewardEarned()
            override fun onAdDismissed() = callback.onAdClosed()
        })
    }
}
