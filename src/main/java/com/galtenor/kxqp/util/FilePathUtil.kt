package com.galtenor.kxqp.util

import android.content.Context
import android.content.Intent

/** Tells the app's screens that the clone list files changed. */
object FilePathUtil {
    const val ACTION_SUFFIX = ".action.update.applist"

    /** [uid] is the user whose list changed, -1 for all of them. Delivered inside this app only. */
    @JvmStatic
    fun sendUpdateBroadcast(context: Context, uid: Int) {
        val intent = Intent(context.packageName + ACTION_SUFFIX).putExtra("uid", uid).setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
