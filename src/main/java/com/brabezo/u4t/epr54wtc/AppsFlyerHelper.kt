package com.brabezo.u4t.epr54wtc

import android.content.Context
import com.appsflyer.AppsFlyerLib

/** Sends an in-app event to AppsFlyer (attribution). */
object AppsFlyerHelper {
    @JvmStatic
    fun trackEvent(context: Context, event: String, values: Map<String, Any?>?) = AppsFlyerLib.getInstance().logEvent(context, event, values)
}
