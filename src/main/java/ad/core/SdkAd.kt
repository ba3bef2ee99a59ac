package ad.core

import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.RewardAdListener
import vast.model.AdConfig

/** One rewarded ad of one network (app.ads.base.AppAdapter): it loads, then plays what it loaded. */
interface SdkAd {
    fun load(context: Context, config: AdConfig, listener: BaseAdListener)
    fun show(activity: Activity, listener: RewardAdListener)
}
