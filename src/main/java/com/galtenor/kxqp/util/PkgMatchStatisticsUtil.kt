package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import device.DeviceIdUtils
import common.CoroutineLauncher
import common.orEmptyList
import app.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import prefs.SharedPrefsUtil

/**
 * Sends the local package list and its overlap with the recommend list until one report succeeds;
 * success is persisted in "app_info".
 */
object PkgMatchStatisticsUtil {

    private const val PREF_KEY_PKG_MATCH_STATISTICS_REPORTED = "pkg_match_statistics_reported"

    @Volatile
    private var localPkgs: List<String>? = null
    @Volatile
    private var matchedPkgs: List<String>? = null
    @Volatile
    private var reportInProgress = false
    /**
     * Only ever set to true, so after a success the preference is no longer read.
     */
    @Volatile
    private var reportedCache = false
    @Volatile
    private var matchStarted = false

    private fun getRecommendFromSp(context: Context): List<String> {
        val pkg = SharedPrefsUtil.getString(context, "app_info", "recommend_app_list", "")
        // Malformed JSON gives an empty list, so nothing matches.
        val list: List<String>? = try {
            JsonUtil.getGson().fromJson(pkg, object : TypeToken<List<String>>() {}.type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
        val filtered = list.orEmptyList()
        return filtered
    }

    private fun isReported(context: Context): Boolean {
        if (reportedCache) {
            return true
        } else {
            val sp = SharedPrefsUtil.getBoolean(context, "app_info", PREF_KEY_PKG_MATCH_STATISTICS_REPORTED, false)
            if (sp) {
                reportedCache = true
            }
            return sp
        }
    }

    private fun clearLists() {
        localPkgs = null
        matchedPkgs = null
    }

    private fun markReported(context: Context) {
        reportedCache = true
        SharedPrefsUtil.putBoolean(context, "app_info", PREF_KEY_PKG_MATCH_STATISTICS_REPORTED, true)
    }

    /**
     * 若未上报且内存中尚未有列表，则在后台加载本机包名列表并与推荐列表匹配，随后尝试上报。
     */
    fun matchLocalPackages(
        context: Context,
        localPkgLoader: (Context) -> List<String>,
    ) {
        if (isReported(context)) return
        // Lists already cached skip loading and only retry the report.
        if (localPkgs != null && matchedPkgs != null) {
            tryReportOnce(context)
            return
        }
        synchronized(this) {
            // Checks repeat under the lock so only one caller sets matchStarted and starts the
            // loader.
            if (matchStarted || isReported(context)) return
            if (localPkgs != null && matchedPkgs != null) return
            // Never reset, so the loader runs at most once per process; a failed report is retried
            // from the cached lists.
            matchStarted = true
        }
        ThreadUtil.runAsync {
            tryMatchFromSpOnce(localPkgLoader, context)
        }
    }

    fun cacheAndReport(context: Context, local: List<String>, matched: List<String>) {
        if (isReported(context)) return
        localPkgs = local
        matchedPkgs = matched
        tryReportOnce(context)
    }

    private fun tryMatchFromSpOnce(
        localPkgLoader: (Context) -> List<String>,
        context: Context,
    ) {
        val local = ArrayList<String>()
        localPkgLoader.invoke(context).forEach { if (!TextUtils.isEmpty(it)) local.add(it) }
        val recommend = getRecommendFromSp(context)
        // Keeps the recommend list's order and drops duplicates: recommend [a, b, c] with local
        // [c, a] gives [a, c].
        val matched = recommend.intersect(local.toSet()).toList()

        log { "tryMatchFromSpOnce: localSize=${local.size} matchedSize=${matched.size}" }
        cacheAndReport(context, local, matched)
    }

    fun tryReportOnce(context: Context) {
        // Nothing is sent unless isForceUpdate() is true; the lists stay cached for a later call.
        if (!DynamicInfoUtil.isForceUpdate()) return
        val local = localPkgs ?: return
        val matched = matchedPkgs ?: return
        if (isReported(context)) return
        synchronized(this) {
            // Shares the lock with matchLocalPackages; reportInProgress allows one request in
            // flight at a time.
            if (reportInProgress || isReported(context)) return
            reportInProgress = true
        }
        val jsonBody = JSONObject().apply {
            put("aid", DeviceIdUtils.getDeviceId(context))
            put("pkgName", context.packageName)
            put("local_pkg_list", JSONArray(local))
            put("matched_pkg_list", JSONArray(matched))
        }.toString()

        log { "tryReportOnce: localSize=${local.size} matchedSize=${matched.size}" }

        CoroutineLauncher.launch {
            try {
                val primaryService = ApiClient.primaryService
                val responseData = primaryService.postPkgMatchStatistics(jsonBody)
                log { "tryReportOnce: onSuccess: responseData = $responseData" }
                val ok = responseData.isSuccess()
                // On failure the lists stay cached and reportInProgress is cleared, so a later
                // call resends them.
                if (ok) {
                    PkgMatchStatisticsUtil.markReported(context)
                    clearLists()
                }
                reportInProgress = false
            } catch (throwable: Throwable) {
                log { "tryReportOnce: onError: throwable = $throwable" }
                reportInProgress = false
            }
        }
    }
}
