package com.galtenor.kxqp.ads.util

import android.content.Context
import app.ads.appopen.AdMobAppOpen
import com.galtenor.kxqp.ads.base.BaseFactory
import com.galtenor.kxqp.ads.base.RewardAd
import com.galtenor.kxqp.util.ThreadUtil

/**
 * The ad networks of the reward page and the app-open ad, by platform code, and the prefs key scheme
 * (key_value) of the ad settings. AdMob (9) has rewarded videos and app-open ads (AdMobAppOpen).
 */
object InitFactory {
    private val adMob = object : BaseFactory() {
        override fun getAppOpen() = AdMobAppOpen()
        override fun getRewardAd() = RewardAd(9)
    }

    @JvmStatic
    fun getPref(key: String, value: Int) = key + "_" + value

    @JvmStatic
    fun getFactoryByType(type: Int): BaseFactory? = if (type == 9) adMob else null

    @JvmStatic
    fun getFactoryByType(context: Context, type: Int) = getFactoryByType(type)

    /** Readies [factory] off the main thread, then runs [onReady]; a failed init leaves it at that. */
    fun initInThread(context: Context, factory: BaseFactory, onReady: () -> Unit) =
        ThreadUtil.execute { factory.init(context, onReady) {} }
}
