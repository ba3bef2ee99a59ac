package com.galtenor.kxqp.util

import android.content.Context
import android.content.Intent

/** Tells the screens of this app that the clone list of a user changed (uid -1: every user). */
object FilePathUtil {
    @JvmStatic
    fun getUpdateAction(context: Context): String = context.packageName + ".action.update_app_list"

    @JvmStatic
    fun sendUpdateBroadcast(context: Context, uid: Int) {
        context.sendBroadcast(Intent(getUpdateAction(context)).putExtra("uid", uid).setPackage(context.packageName))
    }
}
