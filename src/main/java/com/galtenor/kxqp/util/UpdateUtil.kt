/*
 * Decides whether to show an in-app update prompt and drives Google Play's immediate update flow.
 * checkToShowUpdateDialogAndRequest first reads version codes saved in the app_update_config
 * preferences to decide whether to check right away. Two seconds later it asks the server whether
 * an update is pending, records the answer against the current version code, and may then run the
 * check it skipped. A check queries AppUpdateManager on a background thread, then on the UI thread
 * shows a dialog whose update action starts Play's update flow or falls back to the store. The
 * single instance is reached through current and reuses one lazily created AppUpdateManager.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.ChecksSdkIntAtLeast
import app.network.ApiClient
import channel.ChannelInfo
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.UpdateInfo
import com.galtenor.kxqp.top.R
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.brabezo.home.grid.CustomDialogFactory
import common.CoroutineLauncher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.json.JSONObject
import prefs.SharedPrefsUtil
import app.manage.AppStoreHelper

/**
 * The constructor is private, so the instance is obtained through the companion's current.
 */
class UpdateUtil private constructor() {

    /**
     * 当前应用的版本号
     */
    private val currentVersionCode = ChannelInfo.parseVersionCode(DataStore.getAppVersion())
    /**
     * Created on first use by whichever of requestAppUpdateInfo or startUpdateFlow runs first,
     * then reused for both the info query and the update flow.
     */
    private lateinit var mAppUpdateManager: AppUpdateManager

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
    private fun isUpdateSupported(): Boolean {
        return true
    }

    private fun checkAppUpdate(
        activity: Activity,
        successListener: OnSuccessListener<AppUpdateInfo>,
        failureListener: OnFailureListener
    ) {
        // The query starts off the UI thread. The listeners themselves post any dialog work back
        // to the UI thread.
        ThreadUtil.runOnBackground {
            //检查更新
            requestAppUpdateInfo(activity, failureListener, successListener)
        }
    }

    private fun requestAppUpdateInfo(
        activity: Activity,
        failureListener: OnFailureListener,
        successListener: OnSuccessListener<AppUpdateInfo>
    ) {
        if (!::mAppUpdateManager.isInitialized) {
            mAppUpdateManager = AppUpdateManagerFactory.create(activity)
        }
        val manager = mAppUpdateManager
        // appUpdateInfo is an asynchronous Task. On success the info is logged and passed to
        // successListener, and a failure goes straight to failureListener.
        val task = manager.appUpdateInfo
        val onInfo: (AppUpdateInfo) -> Unit = { info ->
            run {
                notifyUpdateInfo(successListener, info)
            }
        }
        task.addOnSuccessListener { info -> invokeUpdateCallback(onInfo, info) }
            .addOnFailureListener(failureListener)
    }

    private fun notifyUpdateInfo(
        listener: OnSuccessListener<AppUpdateInfo>,
        appUpdateInfo: AppUpdateInfo
    ) {
        Log.d("UpdateUtil", "checkAvailableVersion onSuccess: appUpdateInfo = $appUpdateInfo")
        listener.onSuccess(appUpdateInfo)
    }

    private fun invokeUpdateCallback(onInfo: (AppUpdateInfo) -> Unit, info: AppUpdateInfo) {
        onInfo(info)
    }

    /**
     * The three version checks compare a stored version code with the running one, so a record
     * written under an older version stops matching after an upgrade.
     */
    private fun isForceVersion(context: Context): Boolean {
        return SharedPrefsUtil.getLong(
            context,
            "app_update_config",
            "force_version_code",
            0L
        ) == currentVersionCode.toLong()
    }

    private fun isUpdateVersionMatched(context: Context): Boolean {
        return SharedPrefsUtil.getLong(
            context,
            "app_update_config",
            "update_version_code",
            0L
        ) == currentVersionCode.toLong()
    }

    private fun isNotRemindVersion(context: Context): Boolean {
        return SharedPrefsUtil.getLong(
            context,
            "app_update_config",
            "not_remind_version_code",
            0L
        ) == currentVersionCode.toLong()
    }

    private fun showUpdateDialog(
        activity: Activity,
        force: Boolean,
        appUpdateInfo: AppUpdateInfo?
    ) {
        // The checkbox callback writes remind and the dismiss listener reads it, so the not-remind
        // choice is saved only when the dialog closes.
        var remind = false
        val ids = intArrayOf(
            R.string.update_dialog_title,
            R.string.da_app_name
        )
        // The title joins both string ids. The content joins update_dialog_content with the same
        // second id.
        val appName = ids[1]
        val params = CustomDialogFactory.Params()
        val builder = params.setTitle(
            ResourceUtils.getStringsJoined(
                activity,
                *ids
            )
        ).setContent(
            ResourceUtils.getStringsJoined(
                activity,
                R.string.update_dialog_content,
                appName
            )
        )
            .setContentLeftAligned(true)
        // A forced update labels the left button as exit and otherwise as no thanks. Forcing also
        // hides the not-remind checkbox.
        val leftText = ResourceUtils.getStringById(
            activity,
            if (force) {
                R.string.update_dialog_exit
            } else {
                R.string.update_dialog_no_thanks
            }
        )
        val dialog = builder.setLeftText(leftText)
            .setRightText(ResourceUtils.getStringById(activity, R.string.update_dialog_update))
            .setShowCheckbox(!force)
            .setCheckText(ResourceUtils.getStringById(activity, R.string.update_dialog_no_prompt))
            .setCheckCallback { checked: Boolean ->
                Log.d("UpdateUtil", "onCheckedChanged: checked = $checked")
                remind = checked
            }
            .setButtonCallback(DialogCallback(force, activity, this, appUpdateInfo))
            .setOnDismissListener {
                // Only a non-forced dialog with the box ticked records the current version as
                // not-remind, which later makes isNotRemindVersion return true.
                if (!force && remind) {
                    //更新弹窗消失，用户选择不再提醒，记录到SP
                    SharedPrefsUtil.putLong(
                        activity, "app_update_config",
                        "not_remind_version_code", currentVersionCode.toLong()
                    )
                }
            }
            .build(activity)
        if (dialog != null) {
            // A forced dialog cannot be cancelled by back or by an outside touch, so it closes
            // only through its buttons.
            dialog.setCanceledOnTouchOutside(!force)
            dialog.setCancelable(!force)

            DialogUtil.showDialog(dialog)
        }
    }

    private fun startUpdateFlow(activity: Activity, appUpdateInfo: AppUpdateInfo): Boolean {
        if (!::mAppUpdateManager.isInitialized) {
            mAppUpdateManager = AppUpdateManagerFactory.create(activity)
        }
        return try {
            val manager = mAppUpdateManager
            // IMMEDIATE asks for the full-screen flow, with request code 1001. Any exception is
            // logged and reported as false, so the caller can fall back to the store.
            manager.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.IMMEDIATE, activity, 1001
            )
            true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e("UpdateUtil", "startUpdateFlowForResult: ", e)
            false
        }
    }

    private fun checkAndStartUpdate(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo?
    ) {
        // Play's flow is tried only when the info shows an available update with a higher version.
        // If it does not, if the info is null after a failed check, or if the flow throws, the
        // store page opens instead.
        if (isUpdateSupported() && isUpdateAvailable(appUpdateInfo)) {
            if (startUpdateFlow(activity, appUpdateInfo!!)) {
                return
            }
        }
        AppStoreHelper.openStore(activity)
    }

    private fun isUpdateAvailable(appUpdateInfo: AppUpdateInfo?): Boolean {
        // Null info, an availability other than UPDATE_AVAILABLE, or a version not above the
        // running one all count as no update.
        return appUpdateInfo != null
                && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.availableVersionCode() > currentVersionCode
    }

    private fun checkUpdateFlow(
        activity: Activity,
        forceUpdate: Boolean
    ) {
        if (isUpdateSupported()) {
            // Success and failure both end with a dialog on the UI thread. Only a usable update
            // passes its info on; every other case passes null, so the update action later opens
            // the store.
            checkAppUpdate(activity, { appUpdateInfo ->
                onUpdateInfoLoaded(activity, forceUpdate, appUpdateInfo)
            }, { it -> onUpdateInfoFailed(activity, forceUpdate, it) })
        } else {
            ThreadUtil.runOnUiThread {
                showDialogWithoutCheck(activity, forceUpdate)
            }
        }
    }

    private fun onUpdateInfoLoaded(
        activity: Activity,
        force: Boolean,
        appUpdateInfo: AppUpdateInfo?
    ) {
        if (isUpdateAvailable(appUpdateInfo)) {
            ThreadUtil.runOnUiThread {
                showUpdateDialogWithInfo(activity, force, appUpdateInfo)
            }
        } else {
            ThreadUtil.runOnUiThread {
                showDialogNoInfo(activity, force)
            }
        }
    }

    private fun showUpdateDialogWithInfo(
        activity: Activity,
        force: Boolean,
        appUpdateInfo: AppUpdateInfo?
    ) {
        showUpdateDialog(activity, force, appUpdateInfo)
    }

    private fun showDialogNoInfo(
        activity: Activity,
        force: Boolean
    ) {
        showUpdateDialog(activity, force, null)
    }

    private fun onUpdateInfoFailed(activity: Activity, force: Boolean, it: Exception) {
        ThreadUtil.runOnUiThread {
            showDialogOnFailure(activity, force)
        }
    }

    private fun showDialogOnFailure(activity: Activity, force: Boolean) {
        showUpdateDialog(activity, force, null)
    }

    private fun showDialogWithoutCheck(activity: Activity, force: Boolean) {
        showUpdateDialog(activity, force, null)
    }

    fun checkToShowUpdateDialogAndRequest(activity: Activity) {
        CoroutineLauncher.launch {
            //是否为强制更新版本
            val forceUpdate = isForceVersion(activity)
            //版本是否匹配过
            val update = isUpdateVersionMatched(activity)
            //是否不再提醒
            val neverMind = isNotRemindVersion(activity)
            Log.d(
                "UpdateUtil",
                "checkToShowUpdateDialogAndRequest: update = $update neverMind = $neverMind forceUpdate = $forceUpdate"
            )
            // Decides whether to check at once from saved state. A force record for this version
            // gives true on its own. Otherwise update_version_code must match and
            // not_remind_version_code must not.
            val checkedUpdate = forceUpdate || (update && !neverMind)
            if (checkedUpdate) {
                //根据本地记录先检查更新
                checkUpdateFlow(activity, forceUpdate)
            }
            try {
                // The server query runs after a two-second delay whether or not the first check
                // ran. Any thrown error is only logged.
                delay(TimeUnit.SECONDS.toMillis(2))
                val params = JSONObject()
                val v = ApiClient.primaryService
                    .queryForceUpdate(params)

                Log.d("UpdateUtil", "checkToShowUpdateDialogAndRequest: onSuccess: responseData = $v")
                // Only code 1 changes saved state. With data, the current version is marked as
                // matched, and the force record is set or removed to follow forceUpdate.
                if (v.code == 1) {
                    if (null != v.data) {
                        //记录当前版本有匹配的后台数据
                        SharedPrefsUtil.putLong(
                            activity,
                            "app_update_config",
                            "update_version_code",
                            currentVersionCode.toLong()
                        )
                        val data = v.data
                        val responseData = data as UpdateInfo
                        val updateForce = responseData.forceUpdate
                        if (updateForce) {
                            SharedPrefsUtil.putLong(
                                activity,
                                "app_update_config",
                                "force_version_code",
                                currentVersionCode.toLong()
                            )
                        } else {
                            //清除
                            SharedPrefsUtil.remove(
                                activity,
                                "app_update_config", "force_version_code"
                            )
                        }
                        // Skipped when the first check already ran, so one call never checks
                        // twice. A forced answer checks even when not-remind is set.
                        if (!checkedUpdate && (updateForce || !neverMind)) {
                            //已经检查过更新了就不再进行处理了
                            //检查是否需要更新
                            checkUpdateFlow(activity, updateForce)
                        }
                    } else {
                        // Code 1 without data clears both the force and the matched records, so
                        // the next call skips the early check.
                        SharedPrefsUtil.remove(
                            activity,
                            "app_update_config", "force_version_code"
                        )
                        SharedPrefsUtil.remove(
                            activity,
                            "app_update_config", "update_version_code"
                        )
                    }
                }

            } catch (it: Throwable) {
                Log.d("UpdateUtil", "checkToShowUpdateDialogAndRequest: onError: throwable = $it")
            }
        }
    }

    companion object {
        /**
         * The single instance is created on the first access to current.
         */
        private val lazyInstance = lazy {
            UpdateUtil()
        }

        val current: UpdateUtil
            get() = lazyInstance.value
    }

    /**
     * 弹窗按钮回调
     */
    class DialogCallback(
        private val force: Boolean,
        private val activity: Activity,
        private val updateUtil: UpdateUtil,
        private val appUpdateInfo: AppUpdateInfo?
    ) : CustomDialogFactory.ButtonCallback {

        /**
         * Dismisses the dialog and, for a forced update, finishes the activity.
         */
        override fun onPositive(dialog: Dialog) {
            DialogUtil.dismissDialog(dialog)
            if (force) {
                //退出应用
                activity.finish()
            }
        }

        /**
         * A forced dialog stays open while the update starts. In both cases the saved info decides
         * between Play's flow and the store.
         */
        override fun onNegative(dialog: Dialog) {
            if (!force) {
                DialogUtil.dismissDialog(dialog)
            }
            //点击升级
            //检查是否可更新
            updateUtil.
            checkAndStartUpdate(activity, appUpdateInfo)
        }
    }
}
