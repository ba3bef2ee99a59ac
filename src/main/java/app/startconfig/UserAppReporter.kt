/*
 * Gathers device, channel and app-list data, sends it to the server to fetch a start-up app
 * config, and merges the reply into the locally stored config. It also builds an app-list JSON
 * payload and parses an upload-task response. reportIfDue gates the fetch with an in-memory
 * one-hour timestamp and hands the work to ThreadUtil. uploadAll then calls fetchStartAppConfig,
 * which does its network call inside CoroutineLauncher. getUserApps supplies the package list that
 * buildReportPayload serializes, and lastReportTime is the only mutable field of the object.
 */
package app.startconfig

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import app.analytics.AppLauncher
import app.billing.sku.UploadFileInfo
import app.manage.AppInfo
import app.manage.InstalledAppList
import app.network.ApiClient
import com.galtenor.kxqp.model.StartAppConfigBean
import com.galtenor.kxqp.util.ServiceAbUtil
import com.galtenor.kxqp.util.StartAppConfigStore
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.UserIdUtil
import com.galtenor.kxqp.util.VipUtils
import com.google.gson.Gson
import common.CoroutineLauncher
import channel.ChannelInfo
import device.DeviceUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import prefs.SharedPrefsUtil
import download.DownloadManager
import vmversion.AppVersionUtils
import device.DeviceIdUtils
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 用户应用列表、上传文件解析与启动配置拉取。
 *
 * [reportIfDue] 距上次执行超过 1 小时才真正拉取，避免频繁调用接口。
 */
object UserAppReporter {

    /**
     * Wall-clock millis of the last accepted report. It starts at 0, so the first check passes,
     * and it is held only in memory, so it resets with the process.
     */
    private var lastReportTime: Long = 0

    /**
     * This is the only step of a due report, and the fetch itself runs asynchronously, so this
     * returns before any network reply arrives.
     */
    private fun uploadAll(context: Context) {
        fetchStartAppConfig(context)
    }

    /**
     * Copies each entry into a JSONObject, and a null map gives null. A key whose put throws is
     * logged and skipped while the rest continue. With org.json, a null value removes the key
     * rather than storing JSON null.
     */
    private fun mapToJson(map: Map<String, Any?>?): JSONObject? {
        if (map == null) return null
        val jsonObject = JSONObject()
        for (key in map.keys) {
            try {
                // 把map中的key和value put到JSONObject中
                jsonObject.put(key, map[key])
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return jsonObject
    }

    fun isReportDue(): Boolean {
        val now = System.currentTimeMillis()
        val delta = now - lastReportTime
        // abs makes a clock set backwards also count as recent. With lastReportTime at 10:00, both
        // 10:30 and 9:30 return false, while 11:00 passes and becomes the new mark.
        if (abs(delta) < TimeUnit.HOURS.toMillis(1)) return false
        // The timestamp is updated by the check itself, before any fetch runs, so a failed fetch
        // still blocks another attempt for an hour.
        lastReportTime = now
        return true
    }

    fun reportIfDue(context: Context) {
        if (isReportDue()) {
            // Runs off the caller's thread, so reportIfDue returns at once.
            ThreadUtil.execute { uploadAll(context) }
        }
    }

    /**
     * Builds {uid, androidId, networkType, overseas:1, gamelist:[package names]}. It returns an
     * empty string on a JSON error, a null or empty app list, or any exception, so callers see ""
     * rather than a payload without gamelist.
     */
    fun buildReportPayload(context: Context): String {
        val uid = UserIdUtil.getUserId(context)
        val androidId = DeviceIdUtils.getAndroidId(context)
        val networkType = DeviceUtils.getNetworkType(context)
        val outerJsonObject = JSONObject()
        try {
            outerJsonObject.put("uid", uid)
            outerJsonObject.put("androidId", androidId)
            outerJsonObject.put("networkType", networkType)
            outerJsonObject.put("overseas", 1)
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
        try {
            val packageInfos = getUserApps(context)
                ?: return ""

            val gameListPackageSize = packageInfos.size
            if (gameListPackageSize > 0) {
                val jsonArray = JSONArray()
                for (index in 0 until gameListPackageSize) {
                    // Prefixing "" turns a null packageName into the text "null" instead of a JSON
                    // null.
                    jsonArray.put("" + packageInfos[index].packageName)
                }
                outerJsonObject.put("gamelist", jsonArray)
                return outerJsonObject.toString()
            }
            return ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * A null context yields null, which buildReportPayload treats as nothing to report.
     */
    fun getUserApps(context: Context?): List<AppInfo>? {
        if (context == null) {
            return null
        }
        val maxUserId: Int = AppLauncher.getMaxUid(context)
        val allApps: MutableList<AppInfo> = ArrayList()

        if (maxUserId >= 0) {
            // Queries each user id from 0 to maxUserId inclusive, so maxUserId 2 makes three
            // calls. A negative maximum skips this loop.
            for (i in 0..maxUserId) {
                allApps.addAll(DownloadManager.getInstance(context).getMDownloadedAppList(-1, i))
            }
        }
        // This list is appended after the per-user lists, and entries are not de-duplicated.
        val vmApps = DownloadManager.getInstance(context).getMDownloadedAppList(1)
        if (!vmApps.isEmpty()) {
            allApps.addAll(vmApps)
        }
        return allApps
    }

    fun parseUploadResponse(json: String?): List<UploadFileInfo> {
        val result = mutableListOf<UploadFileInfo>()
        try {
            if (json != null) {
                val jsonObject = JSONObject(json)
                // The code value is read but ignored, and only a msg equal to "success" lets the
                // data array be read.
                jsonObject.optInt("code")
                val msg = jsonObject.optString("msg")
                if (TextUtils.equals(msg, "success")) {
                    val dataArray = jsonObject.optJSONArray("data")
                    if (dataArray != null) {
                        val size = dataArray.length()
                        for (index in 0 until size) {
                            // getJSONObject throws when an element is not an object, which jumps
                            // to the catch and returns only the items collected before it.
                            val element = dataArray.getJSONObject(index)
                            if (element != null) {
                                val action = element.optString("action")
                                val fileName = element.optString("filename")
                                val host = element.optString("host")
                                val pkg = element.optString("pkg")
                                val token = element.optString("token")

                                val info = UploadFileInfo(action, fileName, pkg, token, host)
                                val isUsable = info.isUsable()
                                // Only entries that UploadFileInfo reports as usable are kept.
                                // Missing fields arrive as empty strings from optString.
                                if (isUsable) {
                                    result += info
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 拉取服务端启动配置并更新本地数据。
     */
    fun fetchStartAppConfig(context: Context, specialPkg: String? = null) {
        // Everything below runs in the launched coroutine, so the call returns before the request
        // is sent.
        CoroutineLauncher.launch {
            val headerParameters: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()
            headerParameters.put("vc", ChannelInfo.getVersionCode(context))
            headerParameters.put("chid", ChannelInfo.getChannelId(context))
            headerParameters.put("subchid", ChannelInfo.getSubChannelId(context))
            headerParameters.put("pkgname", context.packageName)
            headerParameters.put("api", Build.VERSION.SDK_INT)
            // An empty MODEL or BRAND is sent as a single space rather than omitted.
            headerParameters.put(
                "model",
                if (TextUtils.isEmpty(Build.MODEL)) " " else DeviceUtils.getModel()
            )
            headerParameters.put("abTest", ServiceAbUtil.getCachedString())
            headerParameters.put("mainVer", ChannelInfo.getMainVersion(context))
            headerParameters.put("vmVer", AppVersionUtils.getVmVersion(context))
            headerParameters.put("aid", DeviceIdUtils.getAndroidId(context))
            headerParameters.put("targetSdkVer", AppVersionUtils.getTargetSdkVersion(context))
            headerParameters.put(
                "brand",
                if (TextUtils.isEmpty(Build.BRAND)) " " else Build.BRAND.lowercase(Locale.getDefault())
            )
            headerParameters.put("lang", Locale.getDefault().language)
            headerParameters.put("issl", "1")
            headerParameters.put("vipType", VipUtils.getVipType(context))

            headerParameters.put("countryCode", DeviceIdUtils.getCountryCode(context))
            headerParameters.put("localeCountryCode", DeviceIdUtils.getLocaleCountryCode())
            // The app-list JSON is UTF-8 encoded and then Base64 encoded. Base64.DEFAULT inserts
            // line breaks, which the regex strips along with spaces and '*' so the value stays on
            // one line. If encoding throws, the key is simply left out.
            try {
                val dataString = InstalledAppList.getInstance(context)
                    .buildAppListJson(context, specialPkg)
                val bytes = dataString.toByteArray(Charset.forName("UTF-8"))
                val appListStr = Base64.encodeToString(bytes, Base64.DEFAULT)
                    .replace("[\\s*\t\n\r]".toRegex(), "")
                headerParameters.put("AllMultiAppListStr", appListStr)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // The whole parameter map, in insertion order, is sent as one JSON string.
            val serviceParams = mapToJson(headerParameters).toString()

            try {
                val responseData =
                    ApiClient.logService.queryAppConfig(serviceParams)
                if (!TextUtils.isEmpty(responseData)) {
                    // The raw reply is saved before parsing, so it stays stored even when Gson or
                    // the merge below fails.
                    SharedPrefsUtil.putString(
                        context,
                        "global_config_from_server",
                        "start_app_config_value",
                        responseData
                    )
                    val bean = Gson().fromJson(
                        responseData,
                        StartAppConfigBean::class.java
                    )
                    // Merges the stored used config with the new reply, entry by entry. An old
                    // entry is kept as is when a new item for its package has version 0 or the old
                    // version is -1. A differing version drops it, an equal version keeps it and
                    // resets the new item's rule count to 0, and no match drops it. For example,
                    // old A v2 is removed against new A v3 but stays against new A v2.
                    val configBean = StartAppConfigStore.getUsedConfig(context)
                    val infoList = configBean.getData()
                    if (infoList != null) {
                        val iterator = infoList.iterator()
                        while (iterator.hasNext()) {
                            val old = iterator.next()
                            var find = false
                            val list = bean.getData()
                            for (item in list) {
                                if (TextUtils.equals(item.getPackageName(), old.getPackageName())) {
                                    if (item.getVersion() == 0 || old.getVersion() == -1) {
                                        find = true
                                        continue
                                    }
                                    if (old.getVersion() != item.getVersion()) {
                                        iterator.remove()
                                        find = true
                                    } else {
                                        item.getRule().setCount(0)
                                        find = true
                                    }
                                }
                            }
                            if (!find) {
                                iterator.remove()
                            }
                        }
                        // Saved only when the used config had a data list, while the new config is
                        // saved either way.
                        StartAppConfigStore.saveUsedConfig(context, configBean)
                    }
                    StartAppConfigStore.saveConfig(bean)
                }
            } catch (throwable: Throwable) {
                // 拉取或解析失败时忽略
            }
        }
    }
}
