package com.galtenor.kxqp.util

import app.analytics.AppLauncher
import android.content.Context
import android.content.pm.PackageInfo
import common.getVersionCode
import com.galtenor.kxqp.util.MicroGPackageFilter
import app.manage.ClonedAppManager
import app.manage.ToastUtil
import prefs.SharedPrefsUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Targets are handled in list order, and each one is skipped unless MicroGPackageFilter allows it
 * for the requesting package.
 */
object MicroGInstaller {
    private val targets = listOf(
        createAppInfo("com.google.android.gms", 250932027L, "cgs.so"),

        createAppInfo("com.android.vending", 84022630L, "ven.so"),
    )

    /**
     * 关键变量. 防止 add micro g 方法重复调用
     */
    private val pendingUids = CopyOnWriteArrayList<Int>()

    data class Info(
        val packageName: String,
        val versionCode: Long,
        val assetsName: String,
        val enable: Boolean = true
    )

    private fun createAppInfo(packageName: String, versionCode: Long, assetsName: String): Info {
        return Info(
            packageName= packageName,
            versionCode = versionCode,
            assetsName = assetsName
        )
    }

    /**
     * The stored code defaults to 0, so a target that was never copied always counts as outdated.
     * Only a higher bundled code counts as an update: a stored 84022630 against a bundled 84022630
     * gives false.
     */
    private fun needsUpdate(context: Context, info: Info): Boolean {
        return info.versionCode > SharedPrefsUtil.getLong(
            context,
            "app_info", "curr_package_vc_${info.packageName}", 0L
        )
    }

    private fun getInnerApkPath(context: Context, info: Info): String {
        return "${context.filesDir}/inner/${info.packageName}/base.apk"
    }

    // Assets are stored with every byte XOR 1; this restores the original APK bytes
    private fun copyXor(inputStream: InputStream, outputStream: OutputStream) {
        inputStream.use { input ->
            outputStream.use { output ->
                val key: Byte = 1
                val buffer = ByteArray(1024)
                var len: Int
                while ((input.read(buffer).also { len = it }) != -1) {
                    for (i in 0..<len) {
                        buffer[i] = (buffer[i].toInt() xor key.toInt()).toByte()
                    }
                    output.write(buffer, 0, len)
                }
            }
        }
    }

    /**
     * The APK is decoded into a ".tmp" sibling and swapped in only once the whole stream is
     * written, so a failed copy leaves the previous APK in place. runCatching swallows any
     * exception; the recorded version code is then not advanced, and the next call tries again.
     */
    private fun copyApk(context: Context, info: Info) {
        runCatching {
            context.assets.open(info.assetsName).use { input ->
                val innerApkFile = File(getInnerApkPath(context, info))
                val parent = innerApkFile.parentFile
                if (parent != null && !parent.exists()) {
                    parent.mkdirs()
                }

                val innerApkTempFile = File("${innerApkFile.absolutePath}.tmp")
                if (innerApkTempFile.exists()) {
                    innerApkTempFile.delete()
                }

                FileOutputStream(innerApkTempFile).use { fos ->
                    copyXor(input, fos)
                    innerApkFile.delete()
                    innerApkTempFile.renameTo(innerApkFile)
                    innerApkFile.setReadOnly()

                    // This runs only after the swap, so needsUpdate keeps returning true until a
                    // copy gets this far.
                    SharedPrefsUtil.putLong(
                        context,
                        "app_info",
                        "curr_package_vc_${info.packageName}",
                        info.versionCode,
                    )
                }
            }
        }
    }

    /**
     * An existing file is recopied only when the bundled version code is newer than the recorded
     * one. It is set read-only either way.
     */
    private fun ensureApk(context: Context, info: Info) {
        val targetPath = File(getInnerApkPath(context, info))
        if (targetPath.exists()) {

            if (needsUpdate(context, info)) {
                copyApk(context, info)
            }
            targetPath.setReadOnly()
        } else {
            copyApk(context, info)
        }
    }

    private fun runAction(action: () -> Boolean) {
        action.invoke()
    }

    private fun showSetupNotice(context: Context) {
        ToastUtil.show(context, "Setting up MONOPOLY GO! Please wait patiently.")
    }

    private fun buildCheckLog(
        uid: Int,
        appName: String,
        place: Int,
        packageInfo: PackageInfo?,
        info: Info,
    ): String {
        return "addMicroG: after check uid = $uid " +
                "addPackageName = $appName " +
                "place = $place " +
                "packageInfo = $packageInfo " +
                "info = $info"
    }

    private fun runAddMicroG(
        uid: Int,
        context: Context,
        addPackageName: String,
        installCheck: Boolean,
        updateCheck: Boolean,
        place: Int
    ): Boolean {
        // Exceptions from any target are swallowed so the uid below is always released from
        // pendingUids. Without that, later requests for this uid would be dropped.
        runCatching {
            val taskRunner = TaskRunner()
            targets.forEach { info ->
                val packageName = info.packageName

                val skip = !MicroGPackageFilter.isAllowedPair(
                    context = context,
                    addPackageName = addPackageName,
                    packageName = packageName,
                )
                if (skip) return@forEach

                val packageInfo =
                    ClonedAppManager.getInstance().getPackageInfo(uid, packageName, 0)

                val result = { buildCheckLog(uid, addPackageName, place, packageInfo, info) }

                val exist = packageInfo != null
                // Place 2 only installs missing targets. Place 3 also reinstalls when the
                // installed version code differs in either direction, for example installed
                // 250932000 against bundled 250932027.
                val required = if (installCheck && !exist) {
                    true
                } else updateCheck && (packageInfo == null ||
                        packageInfo.getVersionCode() != info.versionCode)

                if (required) {

                    if (addPackageName == "com.scopely.monopolygo") {
                        taskRunner.runIfIdle {
                            showSetupNotice(context)
                        }
                    }

                    val action = if (packageInfo == null) {
                        "install"
                    } else {
                        "update"
                    }

                    "addMicroG: uid = $uid addPackageName = $addPackageName place = $place $action start"

                    // The bundled APK must be on disk and current before its path is passed to the
                    // installer.
                    ensureApk(context, info)

                    val result = AppLauncher.getInstance().installOrUpdate(
                        context, AppLauncher.UpdateRequestBuilder()
                            .setUid(uid)
                            .setPackageName(packageName)
                            .setApkPath(getInnerApkPath(context, info))
                            .setReplace(true)
                            .setNotify(false)
                            .setSilent(true)
                            .setStartAfterInstall(false)
                            .setInnerApk(true)
                    )

                    // Incompatible packages are refreshed only after a successful install or
                    // update.
                    if (result) {
                        IncompatiblePackageChecker.updateIncompatiblePackages(
                            context,
                            uid,
                            addPackageName
                        )
                    }

                    "addMicroG: end uid = $uid addPackageName = $addPackageName place = $place $action result = $result"
                }
            }
        }
        // Returns true when this call removed the uid that requestAddMicroG added.
        return pendingUids.remove(uid)
    }

    /**
     * 异步添加
     */
    fun requestAddMicroG(
        context: Context,
        uid: Int,
        addPackageName: String,
        place: Int,
    ) {
        // Only places 2 and 3 do any work. Any other value returns at once.
        val installCheck = place == 2
        val updateCheck = place == 3

        "addMicroG: uid = $uid addPackageName = $addPackageName place = $place installCheck = $installCheck updateCheck = $updateCheck"

        if (!installCheck && !updateCheck) {
            return
        }

        // 互斥
        if (!pendingUids.addIfAbsent(uid)) {
            return
        }
        // The uid stays pending until runAddMicroG finishes, so repeat requests for it in the
        // meantime are dropped, not queued.

        val action = {
            runAddMicroG(uid, context, addPackageName, installCheck, updateCheck, place)
        }

        // For this caller the work runs on the calling thread and blocks it until every target is
        // handled. All other callers run in the background.
        if (addPackageName == "com.scopely.monopolygo") {
            // 使用 actions 阻塞游戏的启动 等待微G的安装或更新完毕
            action.invoke()
        } else {
            ThreadUtil.runAsync {
                runAction(action)
            }
        }
    }
}
