/*
 * For each package in GameShortcutManager.shareTargetPackages, compares the APK path stored in a
 * cloned app's package info with the path ApkParser resolves now, and asks AppLauncher for an
 * update when they differ. scheduleUpdateCheck runs the scan through ThreadUtil.execute, while
 * checkInstalledPackages runs it on the calling thread. Every caller shares inFlightPackages,
 * which stops two checks of the same uid and package from overlapping.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import app.analytics.AppLauncher
import app.analytics.GameShortcutManager
import app.manage.ClonedAppManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 检查包更新的工具类
 */
object PackageUpdateChecker {
    /**
     * Keys are the uid followed by the package name, so uid 10 and "com.x" give "10com.x". A key
     * is present only while its check runs.
     */
    private val inFlightPackages = CopyOnWriteArrayList<String>()

    /**
     * 调度包更新检查
     */
    fun scheduleUpdateCheck(context: Context, uid: Int) {
        ThreadUtil.execute {
            checkInstalledPackages(context, uid)
        }
    }

    /**
     * 检查列表中每个包的更新
     */
    fun checkInstalledPackages(context: Context, uid: Int) {
        GameShortcutManager.shareTargetPackages.forEach { packageName ->
            checkPackageUpdate(context, uid, packageName)
        }
    }

    /**
     * 检查单个包的更新
     */
    private fun checkPackageUpdate(context: Context, uid: Int, packageName: String) {
        val key = uid.toString() + packageName
        // addIfAbsent is atomic, so a caller that arrives while the same key is being checked
        // returns at once.
        if (!inFlightPackages.addIfAbsent(key)) {
            return
        }
        // runCatching swallows any failure inside, so the key is always removed below. Without it,
        // one exception would leave the key stuck and skip that package on every later scan.
        runCatching {
            val packageChecker = PackageChecker
            if (!packageChecker.isInstalled(context, packageName) || ApkPathUtil.isInnerApkUid(uid, packageName)) {
                return@runCatching
            }
            val packageInfo = ClonedAppManager.getInstance().getPackageInfo(uid, packageName, 128)
            // Diagnostic text; it is built but not emitted anywhere.
            "checkPackageUpdate: uid = $uid packageName = $packageName packageInfo = $packageInfo"
            packageInfo?.let {
                val resolveApkPath = ApkParser.getApkPath(context, packageName)
                if (TextUtils.isEmpty(resolveApkPath)) {
                    return@runCatching
                }
                // A null sourceDir also differs from the resolved path and triggers an update. The
                // Boolean returned by enqueueUpdate is ignored.
                if (it.applicationInfo?.sourceDir != resolveApkPath) {
                    enqueueUpdate(context, uid, packageName, resolveApkPath)
                }
            }
        }
        inFlightPackages.remove(key)
    }

    /**
     * 调度包更新
     */
    private fun enqueueUpdate(context: Context, uid: Int, packageName: String, apkPath: String): Boolean {
        return AppLauncher.getInstance().requestUpdate(
            context,
            AppLauncher.UpdateRequestBuilder()
                .setUid(uid)
                .setPackageName(packageName)
                .setApkPath(apkPath)
                .setNotify(true)
                .setForceInstall(false)
                .setAutoStart(false)
                .setSilentInstall(false)
        )
    }
}
