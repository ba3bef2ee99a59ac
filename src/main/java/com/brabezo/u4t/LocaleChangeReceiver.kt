/*
 * Handles the system locale-change broadcast by scanning, on a background thread, the downloaded
 * apps of every id from 0 up to the maximum from AppLauncher. Each app's label is reloaded from
 * its package file and reused per package within one run. When the label is non-empty and differs
 * from the stored name, it is written to that app's list file through VersionManager, and one
 * update broadcast follows the scan.
 */
package com.brabezo.u4t

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.analytics.AppLauncher
import app.analytics.VersionManager
import com.galtenor.kxqp.util.ApkAbiProbe
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.ThreadUtil
import download.DownloadManager

class LocaleChangeReceiver : BroadcastReceiver() {

    // Re-reads app labels after a locale change and stores the ones that differ
    private fun syncAppNames(context: Context) {
        val names = HashMap<String, String?>()
        val vManager = VersionManager.getInstance()

        vManager.init(context)
        val maxVUid: Int = AppLauncher.getMaxUid(context)
        // A negative maximum skips the scan, yet the update broadcast below is still sent.
        if (maxVUid >= 0) {
            // Inclusive range: a maximum of 2 scans ids 0, 1 and 2.
            for (u in 0..maxVUid) {
                val appList =
                    DownloadManager.getInstance(context)
                        .getMDownloadedAppList(-2, u)
                for (app in appList) {
                    val packageName = app.packageName
                    var name = names[packageName]
                    //如果有缓存的应用名称, 则不用检查
                    if (name == null) {
                        name = ApkAbiProbe.loadAppLabel(context, app.path)
                        // A null label is cached too and reads back as null, so that package is
                        // probed again under the next id.
                        names[packageName] = name
                    }
                    //检测应用名称, 不同则写入缓存
                    if (!TextUtils.isEmpty(name)) {
                        if (name != app.appName) {
                            // Only the gname key is passed, and the target file comes from the
                            // app's own uid rather than the loop index.
                            val appInfoMap = HashMap<String, String?>()
                            appInfoMap["gname"] = name
                            VersionManager.getInstance().editAppListFileDetail2(app.gameId,
                                    packageName, appInfoMap, vManager.getAppListFilePath(app.uid))
                        }
                    }
                }
            }
        }
        FilePathUtil.sendUpdateBroadcast(context, -1)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        if (Intent.ACTION_LOCALE_CHANGED == intent.action) {
            // Label probing and file edits run off the main thread that delivers the broadcast.
            ThreadUtil.runInBackground { syncAppNames(context) }
        }
    }
}
