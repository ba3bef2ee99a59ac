/*
 * Builds lists of user-visible installed apps by querying the package manager. When that query
 * returns 15 or fewer entries, it adds package names found under the shared external app-data
 * directory and in the output of the pm shell command. Candidates are deduplicated by package
 * name. A candidate is then dropped if it is both in a lazily built set of default SMS,
 * wireless-settings and dialer packages and carries the system flag, or if it cannot be launched.
 * getVisibleApps also drops packages that are blocked or blacklisted. mFilterSet is filled on the
 * first isFilteredPackage call and reused for the rest of the process.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import common.PackageQueries
import java.io.BufferedReader
import java.io.InputStreamReader

object InstalledAppFilter {

    /**
     * Holds package names of the default SMS, wireless-settings and dialer handlers; only
     * collectFilterSet assigns it.
     */
    private lateinit var mFilterSet: MutableSet<String>

    private fun collectFilterSet(context: Context) {
        // The set is assigned before any query runs. If a later query throws, the catch keeps the
        // packages added so far and isInitialized stays true, so the set is never rebuilt.
        try {
            // 收集需要屏蔽的系统默认APP
            mFilterSet = HashSet()
            val packageManager = context.packageManager
            // 通过查询短信的Activity，获取系统APP列表中的短信APP(系统短信APP可能会有多个)
            val smsIntent = Intent(Intent.ACTION_VIEW)
            smsIntent.type = "vnd.android-dir/mms-sms"
            var smsApps = PackageQueries.queryIntents(packageManager, smsIntent, 0)

            // 找不到view sms的activity时，改用SENDTO查询
            "searchLocalApp(): view smsApps = $smsApps"
            if (smsApps.isEmpty()) {
                smsApps = PackageQueries.queryIntents(packageManager, Intent(Intent.ACTION_SENDTO), 0)
            }
            for (resolveInfo in smsApps) {
                val packageName = resolveInfo.activityInfo.packageName
                "searchLocalApp() view sms : packageName = $packageName"
                mFilterSet.add(resolveInfo.activityInfo.packageName)
            }
            // 通过查询"android.settings.WIRELESS_SETTINGS"的Activity，获取系统APP列表中的设置APP(系统设置APP可能会有多个)
            val settingsIntent = Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
            val settingsApps = PackageQueries.queryIntents(packageManager, settingsIntent, 0)
            "searchLocalApp() settingsApps = $settingsApps"
            for (resolveInfo in settingsApps) {
                val packageName = resolveInfo.activityInfo.packageName
                "searchLocalApp() settings : packageName = $packageName"
                mFilterSet.add(resolveInfo.activityInfo.packageName)
            }
            // 通过查询启动联系人列表的Activity，获取系统APP列表中的联系人APP
            val contactIntent = Intent(Intent.ACTION_DIAL)
            val contactApps = PackageQueries.queryIntents(packageManager, contactIntent, 0)
            "searchLocalApp()contacts : contactApps = $contactApps"
            for (resolveInfo in contactApps) {
                val packageName = resolveInfo.activityInfo.packageName
                "searchLocalApp()contacts : packageName = $packageName"
                mFilterSet.add(resolveInfo.activityInfo.packageName)
            }
        } catch (e: Exception) {
        }
    }

    fun isFilteredPackage(context: Context, pkgName: String): Boolean {
        // An empty name counts as filtered.
        if (TextUtils.isEmpty(pkgName)) {
            return true
        }
        // Suffixes are matched literally, so a name ending in .stk2 is filtered while one ending
        // in .stk3 is not.
        if (pkgName.endsWith(".stk") || pkgName.endsWith(".stk1") || pkgName.endsWith(".stk2")) {
            return true
        }
        //通过queryIntentActivities接口，筛选出默认APP
        if (!::mFilterSet.isInitialized) {
            // Runs at most once per process, so default apps installed later are not picked up.
            collectFilterSet(context)
        }
        return mFilterSet.contains(pkgName)
    }

    private fun collectCandidateApps(context: Context): List<ApplicationInfo> {
        val installedApps = getInstalledApplications(context)
        // More than 15 results is taken as complete. Otherwise the result is supplemented: for
        // example, 10 installed plus 40 names from pm that include those 10 leaves 30 names to
        // resolve.
        if (installedApps.size > 15) {
            return installedApps
        }
        val mergedApps: MutableList<ApplicationInfo> = installedApps.toMutableList()
        val allNames = listExternalAppDirs(context) + runPmListPackages()
        val missing = allNames - installedApps.map { it.packageName }.toSet()
        // Only names missing from the package manager result are resolved, and names that
        // ApkAbiProbe cannot resolve are dropped.
        missing.distinct().forEach { name ->
            ApkAbiProbe.findApplicationInfo(context, name)?.let { info ->
                mergedApps.add(info)
            }
        }
        return mergedApps
    }

    private fun getInstalledApplications(context: Context): List<ApplicationInfo> {
        return try {
            // From API 24 MATCH_UNINSTALLED_PACKAGES replaces GET_UNINSTALLED_PACKAGES; both also
            // return packages uninstalled with their data kept.
            PackageQueries.installedApplications(
                context.packageManager,
                if (SdkVersionChecks.isAtLeastSdk24()) PackageManager.MATCH_UNINSTALLED_PACKAGES else PackageManager.GET_UNINSTALLED_PACKAGES
            )
        } catch (e: Exception) {
            // A failed query yields an empty list, which the callers' size check sends to the
            // fallback sources.
            arrayListOf<ApplicationInfo>()
        }
    }

    private fun getCandidatePackageNames(context: Context): List<String> {
        val installedApps = getInstalledApplications(context)
        if (installedApps.size > 15) {
            return installedApps.map { it.packageName }
        }
        val allNames = listExternalAppDirs(context) + runPmListPackages()
        // Holds the union of all three sources. distinct keeps first occurrences, so directory
        // names come first, then pm output, then installed packages.
        val missing = allNames + installedApps.map { it.packageName }
        return missing.distinct()
    }

    private fun listExternalAppDirs(context: Context): List<String> {
        // Returns an empty list when permission is missing, storage is unmounted, the path is null
        // or not a directory, or no entry passes AppDirValidator.
        if (!StoragePermissions.isGranted(context)) {
            return arrayListOf()
        }
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return arrayListOf()
        }
        // externalCacheDir is this app's Android/data/<package>/cache, so two parents up is the
        // shared Android/data directory.
        return context.externalCacheDir?.parentFile?.parentFile?.let { appDir ->
            if (appDir.isDirectory) {
                appDir.list { _, name ->
                    !TextUtils.isEmpty(name) && AppDirValidator.isValid(name)
                }?.takeIf { it.isNotEmpty() }?.let { listOf(*it) }
            } else {
                null
            }
        } ?: arrayListOf()
    }

    private fun runPmListPackages(): List<String> {
        val list = mutableListOf<String>()
        try {
            // Each output line has the form package:<name>. Text after the first colon is kept,
            // and a line without a colon is kept whole because indexOf returns -1.
            val process = Runtime.getRuntime().exec("pm list package")
            try {
                BufferedReader(InputStreamReader(process.inputStream)).use { bufferedReader ->
                    while (true) {
                        val lineStr = bufferedReader.readLine() ?: break
                        val name = lineStr.substring(lineStr.indexOf(":") + 1)
                        list.add(name)
                    }
                }
            } finally {
                // The process is destroyed even if reading fails. Any exception is printed and the
                // names read so far are returned.
                process.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * 获取可见的App列表
     *
     * @return 过滤掉系统应用、不可启动的以及需要排除的APP
     */
    @JvmStatic
    fun getVisibleApps(context: Context): List<ApplicationInfo> {
        val installedApps = collectCandidateApps(context)
        val mergedApps = HashSet<String>()
        val tmpApps = ArrayList<ApplicationInfo>()
        // Keeps only the first ApplicationInfo seen for each package name.
        installedApps.forEach { app -> if (mergedApps.add(app.packageName)) tmpApps.add(app) }
        val visibleApps = ArrayList<ApplicationInfo>()
        for (app in tmpApps) {
            //过滤系统化应用
            val isSystemApp = isFilteredPackage(context, app.packageName) && ApkAbiProbe.isSystemFlag(app.flags)
            if (isSystemApp) continue
            // 过滤不可启动的APP
            if (!ApkAbiProbe.isLaunchable(context, app.packageName)) {
                continue
            }

            //过滤需要排除的APP
            if (!isExcludedPackage(context, app.packageName)) {
                // isExcludedPackage runs for each launchable candidate, so getBlackPackages is
                // called once per such app.
                visibleApps.add(app)
            }
        }
        return visibleApps
    }

    /**
     * 获取可见的应用包名列表（不做排除判断）
     * @return 包名列表
     */
    @JvmStatic
    fun getVisiblePackageNames(context: Context): List<String> {
        // Follows the same steps as getVisibleApps but skips isExcludedPackage, so blocked and
        // blacklisted packages are included.
        val installedApps = collectCandidateApps(context)
        val mergedApps = HashSet<String>()
        val tmpApps = ArrayList<ApplicationInfo>()
        installedApps.forEach { app -> if (mergedApps.add(app.packageName)) tmpApps.add(app) }
        val visibleApps = ArrayList<ApplicationInfo>()
        for (app in tmpApps) {
            //过滤系统化应用
            val isSystemApp = isFilteredPackage(context, app.packageName) && ApkAbiProbe.isSystemFlag(app.flags)
            if (isSystemApp) continue
            // 过滤不可启动的APP
            if (!ApkAbiProbe.isLaunchable(context, app.packageName)) {
                continue
            }
            visibleApps.add(app)
        }
        return visibleApps.map { it.packageName }
    }

    /**
     * 判断应用是否需要排除 （过滤、隐藏 ）
     */
    @JvmStatic
    fun isExcludedPackage(context: Context, packageName: String): Boolean {
        // Empty names are always excluded. Otherwise a package is excluded when ApkAbiProbe blocks
        // it or it appears in the black list.
        return if (TextUtils.isEmpty(packageName)) true else
            ApkAbiProbe.isBlockedPackage(context, packageName)
                || RecommendListUtil.getBlackPackages(context).contains(packageName)
    }

    /**
     * 获取候选应用包名列表（未做过滤）
     *
     * @return 包名列表
     */
    fun getFilteredPackageNames(context: Context): List<String> {
        // Unlike the visible-list methods, these names may include packages for which no
        // ApplicationInfo was found.
        return getCandidatePackageNames(context)
    }
}
