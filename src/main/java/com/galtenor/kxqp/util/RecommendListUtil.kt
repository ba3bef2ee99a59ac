/*
 * Fetches recommended and blacklisted package lists from a server in a background coroutine,
 * removes packages already visible on the device, and caches both lists in memory and as JSON in
 * the app_info shared preferences. getHotPackages uses the fetching flag to ignore overlapping
 * calls and limits non-immediate requests to one per 8 hours through last_post_time. The fetch
 * moves the fetchStatus string from pending to success, empty or failed, and resolveStatus and
 * packageSource report it. The getters fill the in-memory lists lazily, first from preferences and
 * then from built-in defaults. A server-reported empty black list is remembered by a flag so that
 * the defaults do not replace it.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.model.RecommendRequest
import com.galtenor.kxqp.model.RecommendResponse
import com.galtenor.kxqp.model.ResponseData
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import device.DeviceIdUtils
import common.CoroutineLauncher
import common.ListUtil
import app.network.ApiClient
import prefs.SharedPrefsUtil
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object RecommendListUtil {
    /**
     * Converted by isPostIntervalElapsed to 8 × 3,600,000 = 28,800,000 ms.
     */
    private const val SPLASH_HOT_PACKAGE_INTERVAL = 8 // unit: hour
    /**
     * Returned only when neither memory nor preferences hold a black list and the server has not
     * reported an empty one.
     */
    private val DEFAULT_BLACK_PACKAGES = arrayOf("com.google.android.gms", "com.qihoo360.mobilesafe")

    /**
     * In-memory cache, either replaced by a server result in parseConfig or loaded lazily by
     * getBlackPackages.
     */
    private var blackPackages: List<String> = LinkedList()

    private var recommendPackages: List<String> = LinkedList()

    /**
     * True only while the recommend list comes from PackageConstants.PACKAGE_HOT; it is cleared by
     * a server success or by a non-empty list loaded from preferences.
     */
    @Volatile
    private var usingLocalFallback: Boolean = false

    /**
     * 白名单获取状态机：
     * - none: 初始状态
     * - pending: 正在进行诉求
     * - failed: 诉求失败（包含网络和响应值错误）
     * - empty: 诉求成功，但数据为空
     * - success: 诉求成功，且数据不为空
     */
    private var fetchStatus: String = "none"

    /**
     * Set before the coroutine starts and cleared on each of its exit paths; while it is set,
     * resolveStatus reports pending and new getHotPackages calls return at once.
     */
    private var fetching: Boolean = false

    /**
     * Called inside the fetch coroutine, and only when the filtered server recommend list is
     * non-empty.
     */
    @Volatile
    var hotPackagesCallback: ((Context, List<String>) -> Unit)? = null

    fun getHotPackages(context: Context) {
        getHotPackages(context = context, immediate = false)
    }

    fun getHotPackages(context: Context, immediate: Boolean) {
        // A call made while a fetch is running is dropped, not queued.
        if (fetching) return
        fetching = true
        fetchStatus = "pending"

        CoroutineLauncher.launch {
            // A throttled run resets the status to none, which resolveStatus then reports as
            // pending.
            if (!immediate && !isPostIntervalElapsed(context)) { fetching = false; fetchStatus = "none"; return@launch }
            val req = RecommendRequest()
            req.aid = DeviceIdUtils.getAid(context)
            req.uqid = AppBaseHelper.getUqid(context)
            req.pkg = context.packageName
            try {
                val url = RequestParamsBuilder.buildSignedUrl(
                    context,
                    "https://api.app.example/trial/getrecomapps"
                )
                val responseData = ApiClient.primaryService.queryRecommend(url, req)
                // Only scheduled fetches record the time, so an immediate fetch does not push back
                // the next scheduled one. The time is stored before parsing, so a parse error
                // still counts as a post.
                if (!immediate) {
                    SharedPrefsUtil.putLong(
                        context,
                        "app_info",
                        "last_post_time",
                        System.currentTimeMillis()
                    )
                }
                parseConfig(context, responseData)
                fetching = false
            } catch (throwable: Throwable) {
                fetchStatus = "failed"
                fetching = false
            }
            // Returns the status to none if nothing above moved it off pending.
            if (fetchStatus == "pending") {
                fetchStatus = "none"
            }

            // Runs after both successful and failed fetches.
            PkgMatchStatisticsUtil.matchLocalPackages(context) { ctx ->
                InstalledAppFilter.getVisiblePackageNames(ctx)
            }

            fetching = false
        }
    }

    private fun isPostIntervalElapsed(context: Context): Boolean {
        val lastPostTime =
            SharedPrefsUtil.getLong(context, "app_info", "last_post_time", 0)
        // Because of abs, a clock moved back by more than 8 hours also counts as elapsed. A stored
        // time of 0 (never posted) always counts as elapsed.
        return abs(System.currentTimeMillis() - lastPostTime) > TimeUnit.HOURS.toMillis(
            SPLASH_HOT_PACKAGE_INTERVAL.toLong()
        )
    }

    private fun parseConfig(context: Context, responseData: ResponseData<RecommendResponse>) {
        LogUtil.info("RecommendListUtil", "parseConfig: response = ${responseData}")

        val visiblePackages = InstalledAppFilter.getVisiblePackageNames(context)
        val installPkgList = visiblePackages.filter { pkg ->
            !TextUtils.isEmpty(pkg)
        }

        if (responseData.isSuccess) {
            responseData.data?.let { data ->
                val recommendList = ListUtil.orEmpty(data.recommendList)
                // Drop packages that are already in the local list
                val serverRecommendList =
                    recommendList.subtract(installPkgList.toSet()).toList()
                if (serverRecommendList.isNotEmpty()) {
                    // getRecommendPackages may fill the cache from preferences or defaults first,
                    // and preferences are rewritten only when the list differs.
                    if (serverRecommendList != getRecommendPackages(context = context)) {
                        recommendPackages = serverRecommendList
                        saveRecommendAppList(context, serverRecommendList)
                    }
                    usingLocalFallback = false
                    fetchStatus = "success"
                    hotPackagesCallback?.invoke(context, serverRecommendList)
                } else {
                    // An empty filtered list keeps the previous cache and does not fire the
                    // callback.
                    fetchStatus = "empty"
                }
                val blackList = ListUtil.orEmpty(data.blackList)
                val serverBlackList = blackList.subtract(installPkgList.toSet()).toList()
                if (serverBlackList != getBlackPackages(context = context)) {
                    // The flag is stored along with the list so that getBlackPackages returns an
                    // empty list and does not fall back to the defaults.
                    SharedPrefsUtil.putBoolean(
                        context,
                        "app_info",
                        "service_black_empty",
                        serverBlackList.isEmpty()
                    )
                    blackPackages = serverBlackList
                    saveBlackAppList(context, serverBlackList)
                }
                // Receives the filtered recommend list even when it is empty.
                PkgMatchStatisticsUtil.cacheAndReport(
                    context,
                    installPkgList,
                    serverRecommendList
                )
            } ?: run {
                fetchStatus = "empty"
            }
        } else {
            fetchStatus = "failed"
        }
    }

    @JvmStatic
    fun getBlackPackages(context: Context): List<String> {
        val serviceBlackEmpty = SharedPrefsUtil.getBoolean(
            context,
            "app_info",
            "service_black_empty",
            false
        )

        // An empty list from the server takes priority over both the cached list and the defaults.
        if (serviceBlackEmpty) {
            return emptyList()
        }

        if (blackPackages.isEmpty()) {
            blackPackages = loadBlackAppList(context)
        }

        if (blackPackages.isEmpty()) {
            blackPackages = DEFAULT_BLACK_PACKAGES.toList()
        }
        return blackPackages
    }

    private fun loadBlackAppList(context: Context): List<String> {
        val json = readBlackAppListJson(context)
        // Malformed stored JSON is caught and treated as no list, and the result goes through
        // ListUtil.orEmpty.
        val list: List<String>? = try {
            JsonUtil.getGson().fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
            null
        }
        return ListUtil.orEmpty(list)
    }

    private fun readBlackAppListJson(context: Context): String? {
        return SharedPrefsUtil.getString(context, "app_info", "black_app_list", "")
    }

    private fun saveBlackAppList(context: Context, pkgList: List<String?>) {
        val gson = JsonUtil.getGson()
        val json = gson.toJson(pkgList, object : TypeToken<List<String>>() {}.type)
        writeBlackAppListJson(context, json)
    }

    private fun writeBlackAppListJson(context: Context, info: String) {
        SharedPrefsUtil.putString(context, "app_info", "black_app_list", info)
    }

    @JvmStatic
    fun getRecommendPackages(context: Context): List<String> {
        if (recommendPackages.isEmpty()) {
            recommendPackages = loadRecommendAppList(context)
            // A non-empty cached list counts as a server success only while no fetch has set a
            // status.
            if (recommendPackages.isNotEmpty() && fetchStatus == "none") {
                fetchStatus = "success"
                usingLocalFallback = false
            }
        }
        if (recommendPackages.isEmpty()) {
            // This is the last resort, and it is reported through isUsingLocalFallback.
            recommendPackages = PackageConstants.PACKAGE_HOT.toList()
            usingLocalFallback = true
        }
        return recommendPackages
    }

    @JvmStatic
    fun resolveStatus(): String {
        if (fetching) return "pending"
        return fetchStatus.takeIf { it != "none" } ?: "pending"
    }

    @JvmStatic
    fun isUsingLocalFallback(): Boolean {
        return usingLocalFallback
    }

    @JvmStatic
    val packageSource: String
        get() = if (resolveStatus() == "success") "server" else "local_fallback"

    private fun loadRecommendAppList(context: Context): List<String> {
        val json: String? = readRecommendAppListJson(context)
        val list: List<String>? = try {
            JsonUtil.getGson().fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
        return ListUtil.orEmpty(list)
    }

    private fun readRecommendAppListJson(context: Context): String? {
        return SharedPrefsUtil.getString(context, "app_info", "recommend_app_list", "")
    }

    private fun saveRecommendAppList(context: Context, pkgList: List<String?>) {
        val gson = JsonUtil.getGson()
        val json: String = gson.toJson(pkgList, object : TypeToken<List<String>>() {}.type)
        writeRecommendAppListJson(context, json)
    }

    private fun writeRecommendAppListJson(context: Context, info: String) {
        SharedPrefsUtil.putString(context, "app_info", "recommend_app_list", info)
    }
}
