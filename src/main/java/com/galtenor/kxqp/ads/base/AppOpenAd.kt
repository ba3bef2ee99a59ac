package com.galtenor.kxqp.ads.base

import android.app.Activity
import com.galtenor.kxqp.ads.callback.AdCallback

/** A loaded app-open ad: shown over [activity], it tells [callback] when it shows, closes and is done. */
abstract class AppOpenAd : BaseAd() {
    abstract fun show(activity: Activity, callback: AdCallback)
}
