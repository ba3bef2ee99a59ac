package com.galtenor.kxqp.platforms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics.AppLauncher
import app.analytics.VersionManager
import app.manage.AppEntry
import com.galtenor.kxqp.util.ApkParser
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.ThreadUtil

/**
 * Receives `<pkg>.action.dlist`, sent by the add page (type 4, the AppEntry as "app_info"), the
 * one-tap clone page and the first start (type 6, the package as "pkg"): makes the clone of the
 * installed app in the engine, writes it into the app list and tells the home grid.
 */
class DownloadListReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val entry = intent.getSerializableExtra("app_info") as? AppEntry
        val pkg = entry?.packageName ?: intent.getStringExtra("pkg") ?: return
        val appContext = context.applicationContext ?: context
        val pending = goAsync()
        ThreadUtil.execute {
            try {
                addClone(appContext, pkg)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Clones the installed app for user 0; false when it is not installed. */
        @JvmStatic
        fun addClone(context: Context, pkg: String): Boolean {
            val path = ApkParser.getApkPath(context, pkg)
            if (!AppLauncher.getInstance().install(context, 0, pkg, path, false, true, true, false)) return false
            VersionManager.getInstance().init(context).buildAppInfo(pkg, 0, false, path)
            FilePathUtil.sendUpdateBroadcast(context, 0)
            return true
        }
    }
}
