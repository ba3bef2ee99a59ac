/*
 * Decides, before an app's asset packs of one type are used, whether they must be downloaded,
 * copied from another type, or left as they are. It reads the installed version and the newest
 * local record for this type, and verifies the files on disk. It can return early when the update
 * flag is set and the versions match. Otherwise it checks the network, shows the checking dialog
 * on the main thread, and fetches the remote spec. It then resumes a pending task, copies from
 * another type, or starts a normal task. Each return calls onNoUpdate or onFailure, hands both to
 * a task, or follows a user cancel whose handler already called onFailure.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import common.CoroutineLauncher
import common.getVersionCode
import gamelaunch.ObbConfigState
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun checkAssetsPacksUpdateJob(
    context: Context,
    apkPkg: String,
    onNoUpdate: () -> Unit,
    type: Int,
    currentState: ObbConfigState,
    onFailure: () -> Unit
) {
    // 1. 获取本地安装的APK的版本号
    val packageInfo = ApkParser.getPackageInfo(context, apkPkg) ?: run {
        onNoUpdate.invoke()
        return
    }

    // 2. 获取本地记录的 assets pack 版本号（按 type 精确匹配）
    val localAssetPacksInfoMap = AssetPacksUtil.getLocalAssetPacksInfoMap(context)
    // The whole set for this package is kept because step 9 searches it across all types for a
    // copy source.
    val localAssetPacksInfoSet = localAssetPacksInfoMap[apkPkg]
    // Picks this type's record with the highest versionCode, or null if there is none; records
    // with versionCode 1 and 2 give 2.
    var localAssetPacksInfo: AssetPacksUtil.LocalAssetPacksInfo? = localAssetPacksInfoSet
        ?.filter { it.type == type }
        ?.maxByOrNull { it.versionCode }
    val versionCode = packageInfo.getVersionCode()
    // 本地资源版本为空时，按已知的版本号补全
    if (TextUtils.isEmpty(localAssetPacksInfo?.assetsVersion)) {
        // Three known version codes get fixed asset version strings, and any other code uses its
        // own digits, so versionCode 5 becomes "5"; the value is set on the picked record itself.
        localAssetPacksInfo?.let { info ->
            info.assetsVersion = when (info.versionCode) {
                310040101L -> "20260521201245"
                310040202L -> "20260521212642"
                310050001L -> "20260528180735"
                else -> info.versionCode.toString()
            }
        }
    }

    val filesDir = File(AssetPacksUtil.getAssetPacksPath(context, type, apkPkg))

    // On a failed check the record is dropped, so the comparison in step 8 sees no local pack and
    // a fresh task is forced.
    if (!AssetPacksUtil.verifyAssetPacks(apkPkg, filesDir)) {
        // 校验失败，清理旧缓存
        localAssetPacksInfo = null
        AssetPacksUtil.deleteAssetPacks(context, type, apkPkg)
    }

    // 4. 比较版本号
    val isUpdate = currentState.updateFlag.value as Boolean
    // This compares the installed app's version code with the record's, not asset versions, and
    // only when the flag is true; it runs before the network check, so an offline device can still
    // pass here.
    if (isUpdate && localAssetPacksInfo?.versionCode == versionCode) {
        // 版本号一致，直接进入下一步
        onNoUpdate.invoke()
        return
    }
    // 3. 检查网络
    if (!NetworkHelper.isNetworkConnected()) {
        ToastUtil.show(context, R.string.obb_download_fetch_config_error_network)
        onFailure.invoke()
        return
    }
    AssetPacksUtil.reportEvent(context, "da_check_res", type, apkPkg)
    // 5. 显示正在检查更新弹窗
    val userDismiss = Ref.BooleanRef()
    // The dialog is launched without waiting, so the fetch below runs while it shows.
    CoroutineLauncher.launchMain {
        checkingDialogJob(context, userDismiss, onFailure)
    }

    // 6. 从后台获取 app assets pack complete specification
    val apkVersionName: String = localAssetPacksInfo?.assetsVersion ?: ""
    val assetsPacksInfo = AssetPacksUtil.fetchAssetPacksInfo(context, apkPkg, versionCode, apkVersionName)
    if (assetsPacksInfo == null) {
        AssetPacksUtil.reportEvent(context, "da_check_res_timeout", type, apkPkg)
    }
    // After a user cancel, stop quietly, because the cancel handler has already dismissed the
    // dialog and called onFailure.
    if (userDismiss.element) return

    CoroutineLauncher.launchMain {
        resetCheckingJob()
    }
    // A failed fetch does not fail the launch: it shows a toast and continues with onNoUpdate.
    if (assetsPacksInfo == null) {
        ToastUtil.show(context, R.string.obb_download_fetch_config_error_server)
        onNoUpdate.invoke()
        return
    }

    // 7. assets pack 信息不完整，跳过
    if (!AssetPacksUtil.isAssetPacksInfoValid(assetsPacksInfo)) {
        onNoUpdate.invoke()
        return
    }

    // 8. 比较 assets pack 包版本（复用前面获取的 localAssetPacksInfo）
    if (localAssetPacksInfo == null || localAssetPacksInfo.assetsVersion != assetsPacksInfo.version) {
        AssetPacksUtil.attachActivity(context as? Activity)
        // 9. 查找本地已有同版本资源的类型，可直接复制
        var copyFromType: Int? = null
        // Pending tasks are keyed by package only, so a task for the same version started for
        // another type is rebound to this type and its callbacks and then resumed.
        val pendingTask = AssetPacksUtil.pendingTasks[apkPkg]
        if (pendingTask != null && pendingTask.assetsPacksInfo.version == assetsPacksInfo.version) {
            pendingTask.rebind(type, onNoUpdate, onFailure)
            AssetPacksUtil.resumeTask(context, pendingTask)
            return
        } else {
            val task = AssetPacksUtil.AssetPackTask(
                type = type,
                apkPkg = apkPkg,
                assetsPacksInfo = assetsPacksInfo,
                onFinish = onNoUpdate,
                onFailure = onFailure
            )
            // This replaces any pending task for the package whose version differs.
            AssetPacksUtil.pendingTasks[apkPkg] = task

            // The first record of any type with the fetched version is a possible copy source; a
            // type of -1 is never used as one.
            val localInfoForThisVersion = localAssetPacksInfoSet?.firstOrNull { it.assetsVersion == assetsPacksInfo.version }
            copyFromType = localInfoForThisVersion?.type
            if (copyFromType != null && copyFromType != -1) {
                // A matching record of this same type gives no other source, so it downloads
                // normally.
                if (copyFromType != type) {
                    // 9.3 复制
                    val sourcePath = AssetPacksUtil.getAssetPacksPath(context, copyFromType, apkPkg)
                    // The source is verified first; if it is bad, it is deleted and a normal
                    // download runs instead.
                    if (AssetPacksUtil.verifyAssetPacks(apkPkg, File(sourcePath))) {
                        task.copyFromType = copyFromType
                        AssetPacksUtil.startTask(
                            AssetPacksUtil.StartMode.COPY_START,
                            context,
                            task
                        )
                    } else {
                        AssetPacksUtil.deleteAssetPacks(context, copyFromType, apkPkg)
                        AssetPacksUtil.startTask(
                            AssetPacksUtil.StartMode.NORMAL,
                            context,
                            task
                        )
                    }
                } else {
                    AssetPacksUtil.startTask(AssetPacksUtil.StartMode.NORMAL, context, task)
                }
            } else {
                AssetPacksUtil.startTask(AssetPacksUtil.StartMode.NORMAL, context, task)
            }
        }
    } else {
        // 10. 版本一致，正常启动
        onNoUpdate.invoke()
    }
}
