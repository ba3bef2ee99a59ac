package com.galtenor.kxqp.util

import android.app.AlertDialog
import android.content.Context
import app.manage.AppInfo
import com.galtenor.kxqp.top.R
import app.analytics.AppLauncher as CloneEngine

/**
 * Checks before a clone is started from the grid that the clone engine still holds it. A missing
 * clone is offered for removal: on confirm it is deleted and the callback gets true.
 */
class CloneLaunchChecker private constructor() {

    /** True when the start may go on; false when a confirm dialog was shown instead. */
    fun checkAndConfirm(context: Context, appInfo: AppInfo, onResult: (Boolean) -> Unit): Boolean {
        // 64-bit clones live in the ".b64" companion, which this engine does not see.
        if (appInfo.isArm64 || CloneEngine.getInstance().isInstalled(appInfo.packageName, appInfo.uid)) {
            return true
        }
        AlertDialog.Builder(context)
            .setTitle(appInfo.appName)
            .setMessage(R.string.clone_app_missing)
            .setPositiveButton(R.string.pop_delete_app) { _, _ ->
                ClonedAppUtils.deleteClonedApp(context, appInfo)
                onResult(true)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(false) }
            .show()
        return false
    }

    companion object {
        private val instance = CloneLaunchChecker()

        @JvmStatic
        fun getInstance(): CloneLaunchChecker = instance
    }
}
