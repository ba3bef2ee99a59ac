/*
 * Builds JSON parameter strings that describe an installed app: its package, uid, version, 32- or
 * 64-bit ABI, and optional path values. Each public builder takes an AppInfo or creates one with
 * InfoFactory, runs it through buildParams, adds its own keys such as type, auto_start or time,
 * and then serializes the result.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import app.manage.AppInfo
import java.io.File

object OfferType {

    /**
     * Returns a builder with no app keys when either argument is null, so callers still get a
     * valid JSON object instead of an exception.
     */
    private fun buildParams(context: Context?, info: AppInfo?): JsonBuilder {
        return if (info != null && context != null) {
            val pkg = info.packageName
            var origPkgPath: String? = ApkAbiProbe.getApkPath(context, pkg)

            // If the AppInfo points to an existing file other than the path the package reports,
            // the version is read from that file. An empty path, a missing file or the same path
            // falls back to the installed package's version.
            val ver = if (info.path != origPkgPath && !TextUtils.isEmpty(info.path) && File(info.path).exists()) {
                val pkgPath = ApkPathUtil.ensureBaseApk(info.path)
                // Reassigned so that the ABI check below probes the same APK the version was read
                // from.
                origPkgPath = pkgPath
                ApkAbiProbe.getApkVersion(context, pkgPath).toString()
            } else {
                ApkAbiProbe.getPackageVersion(context, info.packageName).toString()
            }
            val abi = if (AbiUtil.is64Bit(context, info.packageName, origPkgPath)) "64" else "32"
            val builder = JsonBuilder.newInitializedBuilder()
                .putString("pkg", info.packageName)
                .putString("uid", info.uid.toString())
                .putString("ver", ver)
                .putString("abi", abi)
            val apkFile = ActionLogUtil.getInstance(context).getPathValue(info.uid, info.packageName)
            // A result of 0 means there is no value, so the key is left out entirely.
            if (apkFile != 0) {
                builder.putValue("path", apkFile)
            }
            val apkFile1 = ActionLogUtil.getInstance(context).getPath1Value(info.uid, info.packageName)
            if (apkFile1 != 0) {
                builder.putValue("path1", apkFile1)
            }
            builder
        } else {
            JsonBuilder.newInitializedBuilder()
        }
    }

    @JvmStatic
    fun buildPackageUrl(context: Context?, uid: Int, pkg: String?): String {
        return buildInfoUrl(context, InfoFactory.createAppInfo(context, uid, pkg), false, false)
    }

    @JvmStatic
    fun buildInfoUrl(context: Context?, info: AppInfo?, isShortcut: Boolean, autoStart: Boolean): String {
        // Each flag adds a key only when it is true; with both false, the JSON holds only the
        // buildParams fields.
        val builder = buildParams(context, info)
        if (isShortcut) {
            builder.putString("type", "1")
        }
        if (autoStart) {
            builder.putValue("auto_start", 1)
        }
        val param = builder.toJsonString()
        return param
    }

    @JvmStatic
    fun buildPackageAutoStartUrl(context: Context?, uid: Int, pkg: String?, autoStart: Boolean): String {
        return buildInfoUrl(context, InfoFactory.createAppInfo(context, uid, pkg), false, autoStart)
    }

    @JvmStatic
    fun buildInfoAutoStartUrl(context: Context?, info: AppInfo?, autoStart: Boolean): String {
        return buildInfoUrl(context, info, false, autoStart)
    }

    @JvmStatic
    fun buildTimedUrl(context: Context?, uid: Int, pkg: String?, time: Long): String {
        val builder = buildParams(context, InfoFactory.createAppInfo(context, uid, pkg))
        builder.putValue("time", time)
        return builder.toJsonString()
    }
}
