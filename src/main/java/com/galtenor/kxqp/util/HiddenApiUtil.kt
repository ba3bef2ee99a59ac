package com.galtenor.kxqp.util

import analytics.Analytics
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import common.CoroutineLauncher
import extensions.toJsonObject
import common.versionCodeCompat
import app.manage.ClonedAppManager
import app.network.ApiClient
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 用于处理Hidden Api相关工具类
 */
object HiddenApiUtil {

    /**
     * Runs at most once per 12 hours, measured from the last successful report.
     */
    fun reportHiddenApiState(context: Context) {
        val lastTime = SharedPrefsUtil.getLong(
            context,
            "debug_config",
            "last_time_report_hidden_api_state",
            0L
        )
        // abs() also blocks a stored time up to 12 hours in the future; last success at 10:00
        // skips a call at 21:59 and allows one at 22:00.
        if (abs(System.currentTimeMillis() - lastTime) < TimeUnit.HOURS.toMillis(12)) return
        CoroutineLauncher.launch {
            try {
                val hiddenApiState = ClonedAppManager.getInstance().getHiddenApiState()
                log { "reportHiddenApiState: hiddenApiState = $hiddenApiState" }
                // Each version code is -1 when that package is not found.
                val pkgStateMap = hashMapOf(
                    "api_state" to hiddenApiState,
                    "art_vc" to (getPackageInfo(context, "com.android.art")?.versionCodeCompat() ?: -1L),
                    "google_art_vc" to (getPackageInfo(context, "com.google.android.art")?.versionCodeCompat() ?: -1L),
                    "go_art_vc" to (getPackageInfo(context, "com.google.android.go.art")?.versionCodeCompat() ?: -1L),
                    "runtime_vc" to (getPackageInfo(context, "com.android.runtime")?.versionCodeCompat() ?: -1L)
                )
                // Logged before the request, so this event repeats on every run that passes the
                // throttle, even when the post fails.
                Analytics.tracker.logEvent("da_api_state") { pkgStateMap }
                val primaryService = ApiClient.primaryService
                val jsonObject = pkgStateMap.toJsonObject()
                val responseData = primaryService.postFeedArt(jsonObject)
                log { "reportHiddenApiState: onSuccess: responseData = $responseData" }
                // Only a successful response moves the timestamp; failures retry on the next call.
                if (responseData.isSuccess()) {
                    SharedPrefsUtil.putLong(
                        context,
                        "debug_config",
                        "last_time_report_hidden_api_state",
                        System.currentTimeMillis()
                    )
                }
            } catch (throwable: Throwable) {
                log { "reportHiddenApiState: onError: throwable = $throwable" }
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
        var pkgInfo: PackageInfo? = null
        try {
            // 获取包信息
            pkgInfo =
                context.packageManager.getPackageInfo(packageName, PackageManager.MATCH_APEX)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // A missing package yields null instead of an exception.
        return pkgInfo
    }


}
