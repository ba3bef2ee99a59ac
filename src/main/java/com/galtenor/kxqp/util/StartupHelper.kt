package com.galtenor.kxqp.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Tells the app's service that the clone space is ready; [src] says who started it. */
object StartupHelper {
    @JvmStatic
    fun start(context: Context, src: Int) {
        val intent = Intent("com.galtenor.kxqp.action.srvready")
            .setComponent(ComponentName(context, "com.galtenor.kxqp.SmtServService"))
            .putExtra("src", src)
        runCatching { context.startService(intent) }
    }
}
