/*
 * Checks a fixed list of packages for one user id and asks AppLauncher to install or update each
 * one whose cloned copy is missing or points at a different APK. checkAllPackages walks
 * PackageLists.googleBackupServices, and checkPackageUpdate locks per uid and package name, skips
 * excluded packages and those with no APK path from ApkAbiProbe, then compares the clone's
 * sourceDir with that path before calling scheduleUpdate.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import app.analytics.AppLauncher
import app.manage.ClonedAppManager
import settings.PackageLists

object PackageUpdateChecker2 {
    /**
     * [checkAllPackages] > [checkPackageUpdate] > [ApkAbiProbe.getApkPath] > [AppLauncher.launchUpdate]
     */
    private fun checkPackageUpdate(context: Context, uid: Int, packageName: String) {
        // Interning makes equal uid-plus-name strings the same object, so checks for the same
        // pair, e.g. "0" + "com.x" giving "0com.x", run one at a time.
        synchronized((uid.toString() + packageName).intern()) {
            if (PackageChecker.isExcluded(
                    context = context,
                    originPackageName = packageName
                )
            ) {
                return
            }
            val apkPath = ApkAbiProbe.getApkPath(context, packageName)
            if (!TextUtils.isEmpty(apkPath)) {
                val pmcontext = context
                val packageInfo = ClonedAppManager.getInstance().getPackageInfo(
                    uid,
                    packageName,
                    PackageManager.GET_META_DATA
                )
                "checkPackageUpdate: uid = $uid packageName = $packageName packageInfo = $packageInfo"
                // A package absent from the clone for this uid is installed; a present one is
                // updated only when its sourceDir differs from apkPath.
                if (packageInfo != null) {
                    if (packageInfo.applicationInfo?.sourceDir != apkPath) {
                       scheduleUpdate(
                            context = pmcontext,
                            uid = uid,
                           packageName = packageName,
                            apkPath = apkPath!!
                        )
                    }
                } else {
                    scheduleUpdate(
                        context = pmcontext,
                        uid = uid,
                        packageName = packageName,
                        apkPath = apkPath!!
                    )
                }
            }
        }
    }

    /**
     * Requests an immediate, visible, notified install that is not forced; the Boolean result
     * comes straight from AppLauncher.
     */
    private fun scheduleUpdate(context: Context, uid: Int, packageName: String, apkPath: String):Boolean {
        return AppLauncher.getInstance().installOrUpdate(
            context, AppLauncher.UpdateRequestBuilder()
                .setUid(uid).setPackageName(packageName).setApkPath(apkPath).setNotify(true)
                .setForceInstall(false).setSilent(false).setDelayed(false)
        )
    }

    fun checkAllPackages(context: Context, uid: Int) {
        for (packageName in PackageLists.googleBackupServices) {
            checkPackageUpdate(context, uid, packageName)
        }
    }
}
