/*
 * Keeps the activity banner config in shared preferences as JSON, mirrored in a memory cache.
 * requestBannerIfStale runs at most once per two hours and only when ManageGuard.check passes. It
 * fetches the banner on a coroutine and stores it only when it differs from the cached copy.
 * loadBannerInfo returns the cache or else parses the stored JSON into it.
 */
package com.galtenor.kxqp.util

import android.content.Context
import app.network.ApiClient
import com.galtenor.kxqp.model.ActivityBannerInfo
import common.CoroutineLauncher
import manage.ManageGuard
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 活动 Banner 工具
 **/
object ActivityBannerUtil {
    private var cachedBannerInfo: ActivityBannerInfo? = null

    /**
     * 从sp中获取[ActivityBannerInfo]
     **/
    private fun loadBannerInfo(context: Context): ActivityBannerInfo? = cachedBannerInfo ?: let {
        JsonUtil.fromJsonType<ActivityBannerInfo?>(
            readBannerJson(context),
            object : com.google.gson.reflect.TypeToken<ActivityBannerInfo?>() {}.type
        ).also {
            cachedBannerInfo = it
        }
    }

    private fun readBannerJson(context: Context): String {
        return SharedPrefsUtil.getString(context, "activity_config", "activity_banner_info_json", "")
    }

    private fun writeBannerJson(context: Context, json: String) {
        SharedPrefsUtil.putString(context, "activity_config", "activity_banner_info_json", json)
    }

    /**
     * 请求活动 Banner，每2个小时请求一次
     */
    fun requestBannerIfStale(context: Context) {
        if (!ManageGuard.check(context)) return
        val lastTime = SharedPrefsUtil.getLong(
            context, "activity_config", "activity_banner_info_last_request_time", 0L
        )
        val now = System.currentTimeMillis()
        // abs makes the window work both ways. With the last request at 10:00, a call at 11:59
        // returns early and one at 12:01 fetches. A clock set back by less than two hours also
        // waits.
        if (abs(now - lastTime) <= TimeUnit.HOURS.toMillis(2)) {
            return
        }

        CoroutineLauncher.launch {
            try {
                val service = ApiClient.primaryService
                val responseData = service.queryActivityBanner()
                "queryActivityBanner: onSuccess: responseData = $responseData".e
                // The timestamp is saved before the success check, so an unsuccessful response
                // still waits two hours. A thrown error leaves the timestamp unchanged, and the
                // next call retries.
                SharedPrefsUtil.putLong(
                    context,
                    "activity_config",
                    "activity_banner_info_last_request_time",
                    System.currentTimeMillis()
                )
                if (responseData.isSuccessWithData()) {
                    if (responseData.data != loadBannerInfo(context)) {
                        cachedBannerInfo = responseData.data
                        writeBannerJson(context, JsonUtil.toJsonString(responseData.data))
                    }
                }
            } catch (e: Throwable) {
                "queryActivityBanner: onError: throwable = $e".e
            }
        }
    }

}
