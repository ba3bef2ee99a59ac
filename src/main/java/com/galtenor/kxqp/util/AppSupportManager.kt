/*
 * Decides whether a package is allowed and, when it is not, shows one of two dialogs and sends a
 * tracking event for each. Checks go through the shared instance from PackageChecker: isAllowed
 * gates both dialogs, isSupported answers direct queries and isUpdateNeeded drives the cache
 * refresh. A callback registered with AddDataBuildUtil when the object first loads reruns the
 * update check on a background thread. Separately, restoreWithDelay removes Google service and
 * store packages for every user id, and uploadReportIfEnabled reports filtered installed packages
 * that were not reported before.
 */
package com.galtenor.kxqp.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import com.brabezo.home.grid.CustomDialogFactory
import com.galtenor.kxqp.top.R
import analytics.Analytics
import prefs.SharedPrefsUtil
import settings.PackageLists
import app.analytics.AppLauncher
import app.analytics.GameShortcutManager
import event.EventBuilder
import app.manage.AppInfo
import app.manage.ClonedAppManager
import download.DownloadManager

object AppSupportManager : PackageChecker() {

    /**
     * Runs once, when the object is first accessed, so the callback is registered only after some
     * code has touched AppSupportManager; each time AddDataBuildUtil fires it, that package is
     * rechecked.
     */
    init {
        AddDataBuildUtil.instance.addCallback { context, packageName ->
            updateCacheSupportAndApp(context, packageName)
        }
    }

    private fun updateCacheSupportAndApp(context: Context, packageName: String) {
        // The check runs on a background thread rather than on the thread that invoked the
        // callback.
        ThreadUtil.runInBackground { updateCacheIfSupported(context, packageName) }
    }

    private fun updateCacheIfSupported(context: Context, packageName: String) {
        if (instance.isUpdateNeeded(context, packageName)) {
            // -1 is passed here and in restorePackagesFromList, whereas onPopupDismissed passes
            // the app's uid.
            FilePathUtil.sendUpdateBroadcast(context, -1)
        }
    }

    /**
     * context is not used; the answer comes from isSupported on the shared instance, a different
     * test from the isAllowed gate used by the dialogs.
     */
    fun isSupportedPackage(context: Context, packageName: String): Boolean {
        return instance.isSupported(packageName)
    }

    private fun invokeCallback(callback: () -> Unit) { callback() }

    private fun onConfirmClick(dialog: Dialog, view: View) { DialogUtil.dismiss(dialog) }
    private fun onCloseClick(dialog: Dialog, view: View) { DialogUtil.dismiss(dialog) }
    /**
     * Runs on every dismissal of the remove dialog, whether from the confirm button, the close
     * icon or any other dismissal, so onCancel runs, the clone is deleted and a broadcast carrying
     * its uid is sent each time.
     */
    private fun onPopupDismissed(callback: () -> Unit, context: Context, appInfo: AppInfo, di: DialogInterface) {
        callback()
        ClonedAppUtils.deleteClonedApp(context, appInfo)
        FilePathUtil.sendUpdateBroadcast(context, appInfo.getUid())
    }

    /**
     * For an allowed package onNext runs at once with no dialog or event; otherwise onNext is
     * never called, the OK button only dismisses, and onCancel runs from the negative callback or
     * from cancelling the dialog.
     */
    fun checkSupportOrShowDialog(context: Context, packageName: String, onNext: () -> Unit, onCancel: () -> Unit = {}) {
        if (instance.isAllowed(packageName)) { onNext(); return }
        val params = CustomDialogFactory.Params()
            .setTitle(context.getString(R.string.remind))
            .setContent(context.getString(R.string.dialog_not_support_content))
            .setHideLeftButton(true)
            .setRightText(context.getString(R.string.ok))
            .setButtonCallback(object : CustomDialogFactory.ButtonCallback {
                override fun onPositive(dialog: Dialog) { DialogUtil.dismiss(dialog) }
                override fun onNegative(dialog: Dialog) { DialogUtil.dismiss(dialog); onCancel() }
            })
            .setCancelCallback { invokeCallback(onCancel) }
            .build(context)
        DialogUtil.show(params)
        // The event carries the package name and the version read by ApkAbiProbe; this dialog
        // sends type 1 and showRemoveNotSupportedDialog sends type 2 under the same id.
        val b2 = JsonBuilder.newInitializedBuilder().putString("pkg", packageName).putValue("ver", ApkAbiProbe.getVersion(context, packageName)).toJsonString()
        EventBuilder.newEvent().build().withId(138000).withType(1).withParams(b2).send(context)
    }

    /**
     * As in checkSupportOrShowDialog, onNext runs only for allowed packages; otherwise both
     * buttons merely dismiss, so the dismiss listener is what invokes onCancel and removes the
     * clone.
     */
    fun showRemoveNotSupportedDialog(context: Context, appInfo: AppInfo, onNext: () -> Unit, onCancel: () -> Unit) {
        if (instance.isAllowed(appInfo.packageName)) { onNext(); return }
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val view = ResourceUtils.inflateLayout(context, R.layout.dialog_not_support_remove_now)
        dialog.setContentView(view)
        DialogUtil.setup(dialog)
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener { onConfirmClick(dialog, it) }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { onCloseClick(dialog, it) }
        dialog.setOnDismissListener { di -> onPopupDismissed(onCancel, context, appInfo, di) }
        DialogUtil.show(dialog)
        val b3 = JsonBuilder.newInitializedBuilder().putString("pkg", appInfo.packageName).putValue("ver", ApkAbiProbe.getVersion(context, appInfo.packageName)).toJsonString()
        EventBuilder.newEvent().build().withId(138000).withType(2).withParams(b3).send(context)
        // A lambda is passed instead of a built map; it reports the package name, the app name and
        // the uid as zone.
        Analytics.report("da_show_env_flag_popup") { buildPopupReportParams(appInfo) }
    }

    private fun buildPopupReportParams(appInfo: AppInfo): Map<String, Any> {
        return mapOf("package_name" to appInfo.packageName, "clone_name" to appInfo.getAppName(), "zone" to appInfo.getUid())
    }

    fun restoreWithDelay(context: Context) {
        // The restore pass starts 300 ms after the call, on whatever thread ThreadUtil.runDelayed
        // uses.
        ThreadUtil.runDelayed({ restorePackagesFromList(context) }, 300L)
    }

    // Walks every user id up to the last one and removes installed restore packages from each.
    private fun restorePackagesFromList(context: Context) {
        // Any exception during the pass is captured by runCatching and dropped, and the return
        // below leaves the whole function because runCatching is inline.
        runCatching {
            // distinct() keeps a package that appears in more than one source from being processed
            // twice per user.
            val candidates = (PackageLists.googleBackupServices + GameShortcutManager.googlePackages + "com.android.vending").distinct()
            val list = ArrayList<String>()
            for (packageName in candidates) { if (isInstalled(context, packageName)) list.add(packageName) }
            if (list.isEmpty()) return
            var restored = false
            // Used as the last id, inclusive: a value of 2 visits users 0, 1 and 2, while a
            // negative value skips the loop entirely.
            val lastUserId = AppLauncher.getUserCount(context)
            if (lastUserId >= 0) {
                var userId = 0
                while (true) {
                    val downloadedApps = DownloadManager.getInstance(context).getMDownloadedAppList(-2, userId)
                    for (packageName in list) {
                        val appInfo = downloadedApps.firstOrNull { it.packageName == packageName }
                        // Only deletion through ClonedAppUtils sets restored; removals through
                        // removePackage below do not lead to the final broadcast.
                        if (appInfo != null) { ClonedAppUtils.deleteClonedApp(context, appInfo); restored = true }
                        else {
                            val info: PackageInfo? = ClonedAppManager.getInstance().getPackageInfo(userId, packageName, 0)
                            val applicationInfo: ApplicationInfo? = info?.applicationInfo
                            // The package is removed only when its source path does not contain
                            // the host app's package name, so copies whose APK path includes that
                            // name are kept.
                            if (applicationInfo != null && !applicationInfo.sourceDir.contains(context.packageName)) {
                                ClonedAppManager.getInstance().removePackage(userId, packageName, 0)
                            }
                        }
                    }
                    // Comparing before incrementing makes lastUserId itself the final pass.
                    if (userId == lastUserId) break else userId++
                }
            }
            if (restored) FilePathUtil.sendUpdateBroadcast(context, -1)
        }
    }

    fun uploadReportIfEnabled(context: Context) {
        // Below SDK 31 nothing is uploaded or stored.
        if (SdkVersionChecks.isAtLeastSdk31()) {
            ThreadUtil.runInBackground { uploadReportedPackages(context) }
        }
    }

    private fun uploadReportedPackages(context: Context) {
        val packageNames: Iterable<String> = InstalledAppFilter.getFilteredPackageNames(context)
        val collection = ArrayList<String>()
        for (packageName in packageNames) { if (isInstalled(context, packageName)) collection.add(packageName) }
        // Returning here leaves the stored set unchanged even if earlier reported packages are
        // gone.
        if (collection.isEmpty()) return
        // Only packages that were not reported before are uploaded.
        val newPackages = collection.subtract(SharedPrefsUtil.getStringSet(context, "support_config", "reported_package_set1", emptySet()))
        if (newPackages.isNotEmpty()) {
            Analytics.report("da_upload_env_flag_app") { buildPackageListParams(newPackages) }
            // The stored set is replaced by the current installed list, not merged, so a package
            // that disappears and later returns is reported again; for example stored {a, b} and
            // installed {b, c} uploads {c} and stores {b, c}.
            SharedPrefsUtil.putStringSet(context, "support_config", "reported_package_set1", collection.toSet())
        }
    }

    private fun buildPackageListParams(set: Set<String>): Map<String, Any> {
        return mapOf("package_name_list" to set)
    }
}
