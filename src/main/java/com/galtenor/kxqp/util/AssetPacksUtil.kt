package com.galtenor.kxqp.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.galtenor.kxqp.model.AssetPacksInfo

/** Asset-pack (game resource) downloads: the dialogs their jobs show and close, and the tasks. */
object AssetPacksUtil {
    /** Dialogs of the running check / copy / download; each job dismisses the ones it ends. */
    var checkingDialog: Dialog? = null
    var pendingDialog: Dialog? = null
    var processingDialog: Dialog? = null
    var progressDialog: Dialog? = null

    /** "Checking for updates" message; back cancels it. */
    fun showCheckingDialog(context: Context, text: String, onCancel: () -> Unit, onDismiss: () -> Unit): Dialog =
        AlertDialog.Builder(context).setMessage(text).setCancelable(true)
            .setOnCancelListener { onCancel() }.setOnDismissListener { onDismiss() }.show()

    /**
     * Before a clone starts: the asset packs it needs. The pack update check against the server
     * (CheckAssetsPacksUpdateJob) is not in this build, so the launch goes on at once.
     */
    fun checkAssetPacks(context: Context, config: AppLauncher.LaunchConfig, onNext: () -> Unit, onCancel: () -> Unit) {
        onNext()
    }

    /** Deletes the asset packs kept for one clone (files/asset_packs/<uid>/<pkg>). */
    fun removeAssetPacks(context: Context, uid: Int, pkg: String) {
        java.io.File(context.filesDir, "asset_packs/$uid/$pkg").deleteRecursively()
    }

    /** A pack recorded as present on the device: its kind, the app version it belongs to, its own version. */
    data class LocalAssetPacksInfo(val type: Int, val versionCode: Long, var assetsVersion: String?)

    class AssetPackTask(
        val type: Int,
        val apkPkg: String,
        val assetsPacksInfo: AssetPacksInfo,
        val onFinish: () -> Unit,
        val onFailure: () -> Unit
    ) {
        @Volatile var cancelled = false

        /** Stops the task once; its caller hears of it as a failure. */
        fun doCancel() {
            if (cancelled) return
            cancelled = true
            onFailure()
        }
    }
}
