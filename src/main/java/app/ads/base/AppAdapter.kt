package app.ads.base

import ad.core.SdkAd
import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.RewardAdListener
import vast.model.AdConfig
import vast.model.AdError

/** A rewarded-ad adapter of one network (app.ads.reward.AdMobReward): it keeps the config it loads for. */
open class AppAdapter : SdkAd {
    lateinit var config: AdConfig

    override fun load(context: Context, config: AdConfig, callback: BaseAdListener) {
        this.config = config
    }

    override fun show(activity: Activity, callback: RewardAdListener) = callback.onAdShowFailed(AdError.notLoaded())
}
