package com.galtenor.kxqp.ads.base

import android.content.Context

/** One ad network as the reward page and the app-open ad use it: readied once, then asked for each kind of ad it has. */
open class BaseFactory {
    open fun init(context: Context, onSuccess: () -> Unit, onFail: () -> Unit) = onSuccess()
    open fun getSplashAd(): SplashAd? = null
    open fun getAppOpen(): BaseAppOpen? = null
    open fun getRewardAd(): RewardAd? = null
}
