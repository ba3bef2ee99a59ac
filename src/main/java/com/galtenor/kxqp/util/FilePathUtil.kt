package com.galtenor.kxqp.util

import android.content.Context
import android.content.Intent

/** Tells the screens of this app that the clone list of a user changed (uid -1: every user). */
object FilePathUtil {
    @JvmStatic
    fun getUpdateAction(context: Context): String = context.packageName + ".action.update_app_list"

    @JvmStatic
    fun getSavePathAction(context: Context): String = context.packageName + ".action.update_save_path"

    /** A clone's apk moved (the package installer put a newer one in place): its new path. */
    @JvmStatic
    fun sendSavePathBroadcast(context: Context, uid: Int, packageName: String, path: String) {
        context.sendBroadcast(Intent(getSavePathAction(context)).putExtra("uid", uid).putExtra("pkg", packageName)
            .putExtra("savepath", path).setPackage(context.packageName))
    }

    @JvmStatic
    fun sendUpdateBroadcast(context: Context, uid: Int) {
        context.sendBroadcast(Intent(getUpdateAction(context)).putExtra("uid", uid).setPackage(context.packageName))
    }
}
