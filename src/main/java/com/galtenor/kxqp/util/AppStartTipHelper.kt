package com.galtenor.kxqp.util

import android.app.AlertDialog
import android.content.Context
import app.manage.AppEntry
import app.manage.AppInfo
import com.galtenor.kxqp.model.StartAppConfigBean
import com.galtenor.kxqp.top.R
import com.google.gson.Gson
import prefs.SharedPrefsUtil

/**
 * The start tip of an app: the start config from the server (stored by UserAppReporter) gives per
 * package how many times the tip is shown before the app starts. Apps it does not list start at once.
 */
class AppStartTipHelper private constructor() {

    fun showAppStartTipWithCallbacks(context: Context, appInfo: AppInfo, onNext: () -> Unit, onCancel: () -> Unit) {
        showTip(context, appInfo.packageName, onNext, onCancel)
    }

    private fun showTip(context: Context, pkg: String?, onNext: () -> Unit, onCancel: () -> Unit) {
        val allowed = tipCount(context, pkg)
        val shown = SharedPrefsUtil.getInt(context, PREFS, "shown_$pkg", 0)
        if (pkg == null || shown >= allowed) {
            onNext()
            return
        }
        SharedPrefsUtil.putInt(context, PREFS, "shown_$pkg", shown + 1)
        AlertDialog.Builder(context)
            .setMessage(R.string.app_start_tip)
            .setPositiveButton(android.R.string.ok) { _, _ -> onNext() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
    }

    private fun tipCount(context: Context, pkg: String?): Int {
        val json = SharedPrefsUtil.getString(context, "global_config_from_server", "start_app_config_value", "")
        if (json.isEmpty()) return 0
        return try {
            Gson().fromJson(json, StartAppConfigBean::class.java)?.data
                ?.firstOrNull { it.packageName == pkg }?.rule?.count ?: 0
        } catch (e: Exception) {
            0
        }
    }

    companion object {
        private const val PREFS = "app_start_tip"

        @JvmField
        val instance = AppStartTipHelper()

        /** The tip of a recommended app before it is cloned; only [onNext] goes on. */
        @JvmStatic
        fun showAppStartTip(context: Context, entry: AppEntry, onNext: () -> Unit) {
            instance.showTip(context, entry.packageName, onNext) {}
        }
    }
}
