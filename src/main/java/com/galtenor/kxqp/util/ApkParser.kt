package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Build

/** Package and APK-file facts: installed packages by name, APK files by path. */
object ApkParser {

    @JvmStatic
    fun getPackageInfo(context: Context, pkg: String): PackageInfo? =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.getOrNull()

    @JvmStatic
    fun getInstalledPackageInfo(context: Context, pkg: String): PackageInfo? = getPackageInfo(context, pkg)

    @JvmStatic
    fun getApplicationInfo(context: Context, pkg: String): ApplicationInfo? =
        runCatching { context.packageManager.getApplicationInfo(pkg, 0) }.getOrNull()

    @JvmStatic
    fun findApplicationInfo(context: Context, pkg: String): ApplicationInfo? = getApplicationInfo(context, pkg)

    @JvmStatic
    fun isAppInstalled(context: Context, pkg: String): Boolean = getPackageInfo(context, pkg) != null

    @JvmStatic
    fun isInstalled(context: Context, pkg: String): Boolean = isAppInstalled(context, pkg)

    @JvmStatic
    fun isPackageInstalled(context: Context, pkg: String): Boolean = isAppInstalled(context, pkg)

    @JvmStatic
    fun isAvailable(context: Context, pkg: String): Boolean = getApplicationInfo(context, pkg)?.enabled == true

    /** The installed package's base APK, or "" when it is not installed. */
    @JvmStatic
    fun getApkPath(context: Context, pkg: String): String = getApplicationInfo(context, pkg)?.sourceDir.orEmpty()

    /** Installed as a base APK plus split APKs. */
    @JvmStatic
    fun getInstalledApkPath(context: Context, pkg: String?): String = pkg?.let { getApkPath(context, it) }.orEmpty()

    @JvmStatic
    fun isArm64(context: Context, pkg: String): Boolean = AbiUtil.isArm64App(context, pkg)

    @JvmStatic
    fun isMultiApk(context: Context, pkg: String): Boolean = !getApplicationInfo(context, pkg)?.splitSourceDirs.isNullOrEmpty()

    @JvmStatic
    fun getAppName(context: Context, pkg: String): String =
        getApplicationInfo(context, pkg)?.loadLabel(context.packageManager)?.toString().orEmpty()

    @JvmStatic
    fun getCloneName(context: Context, pkg: String): String = getAppName(context, pkg)

    @JvmStatic
    fun getVersionCode(context: Context, pkg: String): Long = getPackageInfo(context, pkg)?.let(::versionCodeOf) ?: 0L

    @JvmStatic
    fun getVersion(context: Context, pkg: String): Long = getVersionCode(context, pkg)

    @JvmStatic
    fun getPackageVersion(context: Context, pkg: String): Long = getVersionCode(context, pkg)

    @JvmStatic
    fun getVersionName(context: Context, pkg: String): String? = getPackageInfo(context, pkg)?.versionName

    @JvmStatic
    fun isSystemFlag(flags: Int): Boolean = flags and ApplicationInfo.FLAG_SYSTEM != 0

    @JvmStatic
    fun isLaunchable(context: Context, pkg: String): Boolean =
        context.packageManager.getLaunchIntentForPackage(pkg) != null

    /** The app itself and its own helper packages (`<pkg>.b64`...) are never offered for cloning. */
    @JvmStatic
    fun isBlockedPackage(context: Context, pkg: String): Boolean =
        pkg == context.packageName || pkg.startsWith(context.packageName + ".")

    /** A system app that was never updated is not offered on the hot lists (StartupHotAppListUtil). */
    @JvmStatic
    fun isExcludedApp(info: ApplicationInfo): Boolean =
        isSystemFlag(info.flags) && info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0

    /** The app itself, its helpers and the device's default SMS/settings/dialer apps. */
    @JvmStatic
    fun isFilteredPackage(context: Context, pkg: String): Boolean =
        isBlockedPackage(context, pkg) || InstalledAppFilter.isFilteredPackage(context, pkg)

    /** The package inside an APK file, with its paths set so labels and icons can be read. */
    @JvmStatic
    fun getPackageArchiveInfo(context: Context, path: String): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(path, 0)?.also { info ->
            info.applicationInfo?.apply {
                sourceDir = path
                publicSourceDir = path
            }
        }

    @JvmStatic
    fun getApkPackageInfo(context: Context, path: String): PackageInfo? = getPackageArchiveInfo(context, path)

    @JvmStatic
    fun getApkVersion(context: Context, path: String): Long = getPackageArchiveInfo(context, path)?.let(::versionCodeOf) ?: 0L

    @JvmStatic
    fun getAppLabel(context: Context, path: String): String =
        getPackageArchiveInfo(context, path)?.applicationInfo?.loadLabel(context.packageManager)?.toString().orEmpty()

    @JvmStatic
    fun loadAppLabel(context: Context, path: String): String = getAppLabel(context, path)

    @JvmStatic
    fun getApkIcon(context: Context, path: String): Drawable? =
        getPackageArchiveInfo(context, path)?.applicationInfo?.loadIcon(context.packageManager)

    /** The device runs 64-bit code. */
    @JvmStatic
    fun isSupported(context: Context): Boolean = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()

    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
}

/** The same package facts under the name the APK-probing callers use. */
typealias ApkAbiProbe = ApkParser
