/*
 * Updates a private cloned app from the copy of the same package installed on the device. It
 * compares the clone's version code with the installed copy's and, when the installed copy is
 * newer, offers a dialog whose update action copies the APK, records its save path in the uid's
 * app list file and reinstalls in the background. checkPrivateUpdate is the user-started path and
 * explains outcomes by toast. handleStartRequest runs before a private app is launched, prompts at
 * most once per package, and then calls the start callback directly, on ignore or cancel, or after
 * the install finishes. UpdateCallback implementations connect the dialog buttons to these
 * actions.
 */
package com.galtenor.kxqp.util

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.galtenor.kxqp.top.R
import com.brabezo.home.grid.CustomDialogFactory
import common.PackageInfoUtil
import app.manage.AppInfo
import app.manage.ClonedAppManager
import app.manage.ToastUtil
import app.analytics.AppLauncher
import app.analytics.VersionManager
import prefs.SharedPrefsUtil

/**
 * 描述:应用内应用更新
 */
object PrivateAppUpdater {

    /**
     * 检测私有应用更新
     */
    @JvmStatic
    fun checkPrivateUpdate(context: Context, appInfo: AppInfo) {
        // isInitiative defaults to true here, so the not-pop flag is not consulted and toasts
        // explain when no update is offered.
        if (!needUpdate(context, appInfo)) {
            return
        }
        showUpdateDialog(context, object : UpdateCallback {
            // Ignoring does nothing on this path because there is no pending launch to resume.
            override fun onIgnored() {

            }

            override fun onUpdateNow() {
                updatePrivateApp(context, appInfo)
            }
        })
    }

    /**
     * 是否需要更新
     * @param isInitiative 是否主动发起
     */
    private fun needUpdate(
        context: Context,
        appInfo: AppInfo,
        isInitiative: Boolean = true
    ): Boolean {
        // Returns true when the clone's package info cannot be read or its version code is lower
        // than the installed copy's. Returns false when the installed copy is gone or is not
        // newer. Example: clone at 100 and installed at 101 gives true; both at 101 gives false,
        // with the up-to-date toast when isInitiative is true.
        val appPackageName = appInfo.packageName
        // For automatic checks, once handleStartRequest has set the not-pop flag for this package,
        // the check is skipped entirely.
        if (!isInitiative && SharedPrefsUtil.getBoolean(
                context,
                "pri_update",
                "update_not_pop" + appPackageName,
                false
            )
        ) {
            //不主动发起,并且已标记不再弹出,直接放行
            return false
        }
        val uid = appInfo.uid
        "checkNeedUpdate: appPackageName = $appPackageName uid = $uid"
        // The installed copy on the device is the update source, so without it there is nothing to
        // update from.
        val newInfo = ApkParser.getInstalledPackageInfo(context, appPackageName)
        if (newInfo == null) {
            if (isInitiative) {
                ToastUtil.show(
                    context,
                    R.string.pri_update_has_been_uninstalled
                )
            }
            return false
        }
        // An error while reading the clone's info is treated the same as a missing clone, which
        // counts as needing an update.
        val info: PackageInfo? = try {
            ClonedAppManager.getInstance()
                .getPackageInfo(uid, appPackageName, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        "checkNeedUpdate: info = $info newInfo = $newInfo"
        if (info == null) {
            //为null时需要更新
            return true
        }
        val oldVersionCode: Long = PackageInfoUtil.getLongVersionCode(info)
        val newVersionCode: Long = PackageInfoUtil.getLongVersionCode(newInfo)
        "checkNeedUpdate: oldVersionCode = $oldVersionCode newVersionCode = $newVersionCode"
        // Version codes are compared as Long, so codes beyond the Int range still order correctly.
        if (PackageInfoUtil.getLongVersionCode(newInfo) > PackageInfoUtil.getLongVersionCode(info)) {
            return true
        }
        if (isInitiative) {
            ToastUtil.show(
                context,
                R.string.pri_update_now_is_the_last_version
            )
        }
        return false
    }

    /**
     * 启动前检测私有应用更新，如果需要更新，则显示更新弹窗
     * @param startCallback 继续启动回调
     */
    fun handleStartRequest(
        context: Context, appInfo: AppInfo, isPrivate: Boolean,
        startCallback: () -> Unit
    ) {
        // Non-private apps launch with no version check.
        if (!isPrivate) {
            startCallback.invoke()
            return
        }
        if (!needUpdate(context, appInfo, false)) {
            startCallback.invoke()
            return
        }
        val appPackageName = appInfo.packageName
        if (!SharedPrefsUtil.getBoolean(
                context,
                "pri_update",
                "update_not_pop" + appPackageName,
                false
            )
        ) {//标记之后不再自动弹出
            SharedPrefsUtil.putBoolean(
                context,
                "pri_update",
                "update_not_pop" + appPackageName,
                true
            )
        }
        // The flag is already set at this point, so later launches of this package skip the check
        // even if this dialog is ignored.
        showStartUpdateDialog(
            context,
            StartUpdateCallback(context, appInfo, startCallback)
        )
    }

    /**
     * 更新弹窗
     */
    private fun showUpdateDialog(context: Context, callback: UpdateCallback) {
        val builder = CustomDialogFactory.Params()
            .setTitle(context.getString(R.string.pri_update_dialog_title))
            .setContent(context.getString(R.string.pri_update_pop_update_content))
            .setLeftText(context.getString(R.string.pri_update_ignore))
            .setRightText(context.getString(R.string.pri_update_now))
            .setButtonCallback(UpdateDialogListener(callback))
        val dialog = builder.build(context)
        DialogUtil.show(dialog)
    }

    /**
     * 启动更新弹窗
     */
    private fun showStartUpdateDialog(context: Context, callback: UpdateCallback) {
        // Unlike the manual dialog, a cancel here goes to onIgnored through invokeCallback, so the
        // pending launch still goes ahead.
        val builder = CustomDialogFactory.Params()
            .setTitle(context.getString(R.string.pri_update_dialog_title))
            .setContent(context.getString(R.string.pri_update_start_update_content))
            .setLeftText(context.getString(R.string.pri_update_ignore))
            .setRightText(context.getString(R.string.pri_update_now))
            .setButtonCallback(StartUpdateDialogListener(callback))
            .setCancelCallback { invokeCallback(callback) }
        val dialog = builder.build(context)
        DialogUtil.toggle(dialog)
    }

    /**
     * 对应弹窗的回调对象
     */
    interface UpdateCallback {
        /**
         * 忽略
         */
        fun onIgnored()

        /**
         * 立即更新
         */
        fun onUpdateNow()
    }

    /**
     * 执行回调
     */
    private fun invokeCallback(callback: UpdateCallback) {
        callback.onIgnored()
    }

    /**
     * 更新弹窗点击回调
     */
    class UpdateDialogListener(private val callback: UpdateCallback) :
        CustomDialogFactory.ButtonCallback {
        /**
         * onPositive runs onIgnored and onNegative runs onUpdateNow, each after passing the dialog
         * to DialogUtil.toggle.
         */
        override fun onPositive(dialog: Dialog) {
            DialogUtil.toggle(dialog)
            callback.onIgnored()
        }

        override fun onNegative(dialog: Dialog) {
            DialogUtil.toggle(dialog)
            callback.onUpdateNow()
        }
    }

    /**
     * 启动更新弹窗回调
     */
    class StartUpdateDialogListener(private val callback: UpdateCallback) :
        CustomDialogFactory.ButtonCallback {
        /**
         * Same routing as UpdateDialogListener. With a StartUpdateCallback behind it, ignoring
         * resumes the launch and updating defers it until the install completes.
         */
        override fun onPositive(dialog: Dialog) {
            DialogUtil.toggle(dialog)
            callback.onIgnored()
        }

        override fun onNegative(dialog: Dialog) {
            DialogUtil.toggle(dialog)
            callback.onUpdateNow()
        }
    }

    /**
     * 执行更新
     * @param updateCallback 继续启动回调
     */
    private fun updatePrivateApp(context: Context, appInfo: AppInfo, updateCallback: (() -> Unit)? = null) {
        // updateCallback is null on the manual path and holds the launch continuation on the start
        // path.
        val appPackageName = appInfo.packageName
        val uid = appInfo.uid
        "updatePrivateApp: appPackageName = $appPackageName uid = $uid"
        val progressDialogManager =
            ProgressDialogManager.getInstance()
        // The progress dialog is shown on the calling thread; the copy and install run on a
        // background thread, which closes it through completeProgress.
        progressDialogManager.showProgress(
            context,
            context.getString(R.string.pri_update_progress_hint_content)
        )
        ThreadUtil.runOnBackground {
            downloadPrivateApp(context, appPackageName!!, uid, updateCallback)
        }
    }

    /**
     * 执行应用包更新
     * @param appPackageName 包名
     * @param updateCallback 继续启动回调
     */
    private fun downloadPrivateApp(context: Context, appPackageName: String, uid: Int,
                                   updateCallback: (() -> Unit)?) {
        // Order matters: the APK is copied first, its save path is then written into the uid's app
        // list file, and the install reads from that same path.
        ApkPathUtil.copyApp(context, appPackageName)
        val savePath = ApkPathUtil.getSavePath(context, appPackageName)
        //新的安装包路径更新到对应的appListFile中
        val versionManager =
            VersionManager.getInstance()
        val updateInfo: HashMap<String, String> =
            HashMap()
        updateInfo["savepath"] = savePath
        val appList = versionManager.getAppListFilePath(uid)
        versionManager.editAppListFileDetail2(
            "",
            appPackageName,
            updateInfo,
            appList
        )
        val ret = AppLauncher.getInstance().install(
            context,
            0,
            appPackageName,
            savePath,
            true,
            true,
            true,
            false
        )
        "make ret = $ret"
        ProgressDialogManager.getInstance().completeProgress()
        ToastUtil.show(context, R.string.pri_update_finish_toast)

        // Only the continuation is posted to the main thread. It runs after install returns,
        // whatever result install gave.
        if (updateCallback != null) {
            ThreadUtil.runOnMainThread {
                updateCallback.invoke()
            }
        }
    }
    /**
     * Connects the start dialog to the pending launch: ignoring launches at once, while updating
     * launches once the install has completed.
     */
    class StartUpdateCallback(private val context: Context, private val appInfo: AppInfo, private val callback: () -> Unit) : UpdateCallback {
        override fun onIgnored() {
            callback.invoke()
        }
        override fun onUpdateNow() {
            updatePrivateApp(context, appInfo, callback)
        }
    }
}
