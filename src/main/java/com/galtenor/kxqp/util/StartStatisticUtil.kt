/*
 * Reports cloned-app launches to analytics. Home-screen and shortcut launches are sent on a
 * background thread through EventBuilder, with URL parameters from OfferType (imported as
 * ShortcutUrlBuilder), a type of 1 or 2, and a delay of 6000. The other reports go through
 * Analytics.trackEvent with a lambda that builds a map. That map is based on buildLaunchParams:
 * referrer, first-add flag, uid as zone, package and app name, version code and name, binary
 * width, and an optional add refer. The success and failure variants add MicroG readiness, plus
 * either the time since the first add or the result code.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.content.Context
import app.manage.AppInfo
import common.CoroutineLauncher
import event.EventBuilder
import prefs.SharedPrefsUtil
import app.prefs.VipStatusFlow
import com.galtenor.kxqp.util.OfferType as ShortcutUrlBuilder

object StartStatisticUtil {
    
    /**
     * The event is built and sent inside ThreadUtil.runAsync, so this returns before anything is
     * sent.
     */
    fun reportCloneLaunch(context: Context?, appInfo: AppInfo?) {
        ThreadUtil.runAsync {
            reportLaunchFromHome(context, appInfo)
        }
    }
    
    /**
     * Uses the same name and type as the non-shortcut branch of reportShortcutLaunch, but its
     * parameters come from buildInfoAutoStartUrl instead of buildInfoUrl.
     */
    private fun reportLaunchFromHome(context: Context?, appInfo: AppInfo?) {
        //主界面启动应用
        EventBuilder.getInstance()
            .newEvent()
            .setName("在主界面启动应用")
            .setDelay(6000)
            .setType(1)
            .setParams(ShortcutUrlBuilder.buildInfoAutoStartUrl(context, appInfo,true))
            .send(context)
    }

    /**
     * Values are nullable. add_refer is left out when the stored refer is empty, so readers of the
     * event must treat it as optional.
     */
    private fun buildLaunchParams(
        context: Context,
        uid: Int,
        packageName: String,
        appName: String,
        refer: String,
        first: Boolean,
    ): MutableMap<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        result["refer"] = refer
        result["is_first"] = if (first) "yes" else "no"
        result["zone"] = uid
        result["package_name"] = packageName
        result["clone_name"] = appName
        result["cloned_vercode"] = ApkAbiProbe.getVersionCode(context, packageName)
        result["cloned_vername"] = ApkAbiProbe.getVersionName(context, packageName)
        // Any answer other than 64-bit from AbiUtil is reported as "32".
        result["cloned_binary"] = if (AbiUtil.is64Bit(
                context,
                packageName
            )
        ) "64" else "32"
        val addRefer = AddReferStore.getInstance(context).getRefer(uid, packageName)
        if (addRefer.isNotEmpty()) {
            result["add_refer"] = addRefer
        }
        return result
    }

    private fun buildLaunchInfoParams(
        context: Context,
        info: AppInfo,
        refer: String,
        first: Boolean
    ): MutableMap<String, Any?> {
        return buildLaunchParams(context, info.uid, info.packageName, info.appName, refer, first)
    }

    /**
     * The app name is looked up from the package here, unlike reportAppLaunch, which takes it from
     * AppInfo.
     */
    private fun buildLaunchFailedParams(
        context: Context,
        uid: Int,
        packageName: String,
        refer: String,
        first: Boolean,
        resultCode: Int
    ): MutableMap<String, Any?> {
        val appName = ApkAbiProbe.getAppName(context, packageName)
        return buildLaunchParams(context, uid, packageName, appName, refer, first).apply {
            put("failed_reason", resultCode)
            put(
                "microg_is_ready",
                if (MicroGPackageFilter.isGmsOwnedByUid(context, uid)) "yes" else "no"
            )
        }
    }
    

    /**
     * autoStart sets both the name and the type: true gives the shortcut event with type 2, and
     * false gives the main-screen event with type 1. The same buildInfoUrl result is sent in both
     * cases.
     */
    private fun reportShortcutLaunch(context: Context?, appInfo: AppInfo?, autoStart: Boolean) {
        val url = ShortcutUrlBuilder.buildInfoUrl(context, appInfo, autoStart,false)
        if (autoStart) {//桌面快捷方式启动应用
            EventBuilder.getInstance()
                .newEvent()
                .setName("在桌面快捷方式启动应用")
                .setDelay(6000)
                .setType(2)
                .setParams(url)
                .send(context)
        } else {//主界面启动应用
            EventBuilder.getInstance()
                .newEvent()
                .setName("在主界面启动应用")
                .setDelay(6000)
                .setType(1)
                .setParams(url)
                .send(context)
        }
    }

    /**
     * fromShortcut is passed through as autoStart, so it decides which of the two events is sent.
     */
    fun reportLaunchFromShortcut(context: Context?, appInfo: AppInfo?, fromShortcut: Boolean) {
        ThreadUtil.runAsync {
            reportShortcutLaunch(context, appInfo, fromShortcut)
        }
    }

    private fun buildLaunchSuccessParams(
        context: Context,
        uid: Int,
        packageName: String,
        refer: String,
        first: Boolean,
        firstStartTime: Long
    ): MutableMap<String, Any?> {
        val appName = ApkAbiProbe.getAppName(context, packageName)
        return buildLaunchParams(context, uid, packageName, appName, refer, first).apply {
            // Null when firstStartTime is 0; otherwise the elapsed milliseconds, so a stored 1000
            // and a current time of 4000 give 3000.
            put(
                "first_launch_duration",
                if (firstStartTime == 0L) null else System.currentTimeMillis() - firstStartTime
            )
            put(
                "microg_is_ready",
                if (MicroGPackageFilter.isGmsOwnedByUid(context, uid)) "yes" else "no"
            )
        }
    }

    fun reportLaunchSuccess(
        context: Context, uid: Int, packageName: String, refer: String
    ) {
        // The status cache write is launched without waiting, so the analytics event below does
        // not wait for it.
        CoroutineLauncher.launch {
            VipStatusFlow.statusCache.put(true)
        }
        // The stored first-add start time is read only for a first launch; otherwise 0 is passed,
        // which leaves first_launch_duration null.
        val first = FirstLaunchStats.isFirstAdd(context)
        val firstStartTime = if (first) SharedPrefsUtil.getLong(
            context,
            "statistic_flag",
            "first_add_start_time",
            0L
        ) else 0L
        // The parameters are passed as a lambda, so the map and its package lookups are built only
        // when trackEvent calls it.
        Analytics.trackEvent("da_launch_cloned_app_success") {
            buildLaunchSuccessParams(context, uid, packageName, refer, first, firstStartTime)
        }
    }
    
    fun reportLaunchFailed(
        context: Context,
        uid: Int,
        packageName: String,
        refer: String,
        resultCode: Int
    ) {
        // Unlike the success report, no first-launch duration is recorded; failed_reason carries
        // resultCode unchanged.
        val first = FirstLaunchStats.isFirstAdd(context)
        Analytics.trackEvent("da_launch_cloned_app_failed") {
            buildLaunchFailedParams(context, uid, packageName, refer, first, resultCode)
        }
    }

    fun reportAppLaunch(context: Context, appInfo: AppInfo, refer: String) {
        val first = FirstLaunchStats.isFirstAdd(context)
        Analytics.trackEvent("da_launch_cloned_app") {
            buildLaunchInfoParams(context, appInfo, refer, first)
        }
    }
    
}
