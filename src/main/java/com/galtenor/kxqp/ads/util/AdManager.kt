package com.galtenor.kxqp.ads.util

import android.content.Context
import com.galtenor.kxqp.model.AdConfigResponse
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit

/**
 * The ad settings of each place, kept in prefs "adSwitcher" under InitFactory.getPref(key, placeId):
 * the networks the server offers (applyPlatforms), and the frequency rules the managers check. A
 * place without settings has no networks, no minimum or loop interval, no fixed start minute (-1),
 * and gives up after 2 failed shows in a row.
 */
object AdManager {
    /** The app's own (API) ads, loaded through the factory registered under this code. */
    const val API_PLATFORM = 9999
    private const val FILE = "adSwitcher"

    private fun long(context: Context, key: String, placeId: Int, default: Long) =
        SharedPrefsUtil.getLong(context, FILE, InitFactory.getPref(key, placeId), default)

    fun applyPlatforms(context: Context, configs: List<AdConfigResponse>?) = configs.orEmpty().forEach {
        SharedPrefsUtil.putString(context, FILE, InitFactory.getPref("platforms", it.placeId), it.platforms.orEmpty().joinToString(","))
    }

    fun getPlatforms(context: Context, placeId: Int) =
        SharedPrefsUtil.getString(context, FILE, InitFactory.getPref("platforms", placeId), "").split(",").mapNotNull { it.trim().toIntOrNull() }

    fun isAdDisabled(context: Context, placeId: Int) = SharedPrefsUtil.getBoolean(context, FILE, InitFactory.getPref("disabled", placeId), false)
    fun getMinIntervalSeconds(context: Context, placeId: Int) = long(context, "min_interval", placeId, 0L)
    fun getLoopIntervalSeconds(context: Context, placeId: Int) = long(context, "loop_interval", placeId, 0L)
    fun getStartMinute(context: Context, placeId: Int) = long(context, "start_minute", placeId, -1L).toInt()
    fun getMaxFailedCount(context: Context, placeId: Int) = long(context, "max_failed_count", placeId, 2L)
    fun getRefreshSeconds(context: Context, placeId: Int) = long(context, "refresh_seconds", placeId, 30L)
    fun getMaxBannerCount(context: Context) = long(context, "max_banner_count", 5, 3L).toInt()

    /** How long a full-screen ad may take to appear once shown: "splashOutTime" ms (1..20000), else 10 s. */
    fun getShowTimeout(context: Context) = SharedPrefsUtil.getInt(context, FILE, "splashOutTime", -1).toLong()
        .takeIf { it in 1..TimeUnit.SECONDS.toMillis(20) } ?: TimeUnit.SECONDS.toMillis(10)
}
