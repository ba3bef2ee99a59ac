package com.galtenor.kxqp.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Starts the app's service a moment after the home screen shows, so the first frame comes first. */
object RequestManager {
    private const val DELAY_MS = 1000L

    @JvmStatic
    fun startServiceDelayed(activity: Activity) {
        val app = activity.applicationContext
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent("com.galtenor.kxqp.action.init")
                .setComponent(ComponentName(app, "com.galtenor.kxqp.SmtServService"))
            runCatching { app.startService(intent) }
        }, DELAY_MS)
    }
}
