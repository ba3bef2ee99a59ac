package com.galtenor.kxqp.platforms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics.AppLauncher
import app.analytics.VersionManager
import app.disguise.CalculatorDisguise
import app.manage.AppEntry
import com.galtenor.kxqp.util.ApkParser
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.ThreadUtil

/**
 * Receives `<pkg>.action.dlist`, sent by the add page (type 4, the AppEntry as "app_info"), the
 * one-tap clone page and the first start (type 6, the package as "pkg") and the home grid's
 * multi-select (type 5, "pkg" with its "user" and "apkPath"): makes the clone in the engine, writes
 * it into that user's app list and tells the home grid.
 */
class DownloadListReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val entry = intent.getSerializableExtra("app_info") as? AppEntry
        val pkg = entry?.packageName ?: intent.getStringExtra("pkg") ?: return
        val uid = intent.getIntExtra("user", 0)
        val apkPath = intent.getStringExtra("apkPath")
        val appContext = context.applicationContext ?: context
        val pending = goAsync()
        ThreadUtil.execute {
            try {
                addClone(appContext, pkg, uid, apkPath)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Clones the app (by default the installed one) for the user; false when there is no such app. */
        @JvmStatic
        fun addClone(context: Context, pkg: String, uid: Int, apkPath: String?): Boolean {
            val path = if (apkPath.isNullOrEmpty()) ApkParser.getApkPath(context, pkg) else apkPath
            if (!AppLauncher.getInstance().install(context, uid, pkg, path, false, true, true, false)) return false
            VersionManager.getInstance().init(context).buildAppInfo(pkg, uid, false, path)
            // a clone was made: the fs2 group is offered the calculator disguise from now on
            CalculatorDisguise.markCloned(context)
            FilePathUtil.sendUpdateBroadcast(context, uid)
            return true
        }
    }
}
