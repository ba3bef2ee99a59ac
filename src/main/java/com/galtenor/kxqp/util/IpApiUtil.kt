/*
 * Finds the device's country from public IP lookup services and stores it. checkUpdateIpCountry is
 * the only public entry point. It stops early if a country is already stored, if there is no
 * network, or if the last failed round was within a day. Otherwise, in a coroutine, it takes the
 * server-supplied API list plus the built-in defaults and starts at a random entry. It tries each
 * entry through getCountryFromApi until one returns a non-empty country.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import app.network.ApiClient
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.IpApiResponse
import common.CoroutineLauncher
import org.json.JSONObject
import prefs.SharedPrefsUtil
import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object IpApiUtil {

    /**
     * Built once on first access and reused by every round. These defaults always come after the
     * server-supplied entries in the merged list.
     */
    private val ipApis by lazy { buildDefaultIpApis() }

    private suspend fun getCountryFromApi(context: Context, ipApi: IpApiResponse.IpApi): String {
        val url = ipApi.url
        val responseData = requestIpCountry(url)
        if (TextUtils.isEmpty(responseData)) return ""

        var country = ""
        // Any parse error, missing key or non-object step is swallowed, which leaves country
        // empty. Example: keyPath [location, country_code] reads json.location.country_code. An
        // empty keyPath reads nothing.
        runCatching {
            var json = JSONObject(responseData)
            // 按 keyPath 逐层取值，最后一个 key 对应国家字段
            ipApi.keyPath.forEachIndexed { index, s ->
                if (index == ipApi.keyPath.size - 1) {
                    country = json.getString(s)
                } else {
                    json = json.getJSONObject(s)
                }
            }
        }
        if (TextUtils.isEmpty(country)) return ""

        // Storing the country here is what makes later checkUpdateIpCountry calls return at their
        // first check.
        DataStore.ipCountryPref().setValue(country)
        return country
    }

    private suspend fun requestIpCountry(url: String): String {
        // Network and HTTP failures become an empty string, which the caller treats as a miss for
        // this entry.
        return try {
            val responseData = ApiClient.userAgentService.fetchUrlText(url)
            responseData
        } catch (e: Exception) {
            ""
        }
    }

    private suspend fun requestIpApiList(context: Context): List<IpApiResponse.IpApi> {
        return try {
            val param = JSONObject()
            val responseData = ApiClient.primaryService.queryLocation(param);
            // A non-empty ip in the reply is stored as a side effect, but only the API list is
            // returned. A failed reply or an exception yields an empty list, so the defaults are
            // still tried.
            if (responseData.isSuccess()) {
                val data = responseData.data
                val ip = data.ip
                if (!ip.isNullOrEmpty()) {
                    DataStore.ipPref().setValue(ip)
                }
                data.ipApiList
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun getCachedIpApis(): List<IpApiResponse.IpApi> {
        return ipApis
    }

    private fun buildDefaultIpApis(): List<IpApiResponse.IpApi> {
        return arrayListOf<IpApiResponse.IpApi>().apply {
            add(
                IpApiResponse.IpApi(
                    "https://ipapi.co/json",
                    listOf("country")
                )
            )
            add(
                IpApiResponse.IpApi(
                    "https://ipinfo.io/json",
                    listOf("country")
                )
            )
            add(
                IpApiResponse.IpApi(
                    "https://api.ipapi.is",
                    listOf("location", "country_code")
                )
            )
            add(
                IpApiResponse.IpApi(
                    "https://ip-api.io/json",
                    listOf("country_code")
                )
            )
            add(
                IpApiResponse.IpApi(
                    "https://api.myip.la/en?json",
                    listOf("location", "country_code")
                )
            )
        }
    }

    /**
     * 检查更新ip所在国家
     */
    fun checkUpdateIpCountry(context: Context) {
        if (!TextUtils.isEmpty(DataStore.ipCountryPref().readValue())) return
        if (!NetworkHelper.isNetworkConnected()) return
        // Because of abs, a stored time up to a day in the future also blocks the lookup. A
        // missing value (0) never blocks.
        if (abs(
                System.currentTimeMillis() - SharedPrefsUtil.getLong(
                    context,
                    "ip_config",
                    "ip_country_last_time", 0
                )
            )
            < TimeUnit.DAYS.toMillis(1)
        ) return

        CoroutineLauncher.launch {
            val ipApiList = listOf(requestIpApiList(context), getCachedIpApis()).flatten().toMutableList()
            if (ipApiList.isNotEmpty()) {
                // Keeps the cyclic order but starts each round at a random entry. Example: size 7
                // and distance 3 move the entry at index 4 to index 0.
                Collections.rotate(ipApiList, Random().nextInt(ipApiList.size))
            }
            for (ipApi in ipApiList) {
                val country = getCountryFromApi(context, ipApi)
                // 获取成功后直接结束，不记录时间
                if (country.isNotEmpty()) return@launch
            }
            // Reached only when every entry failed, so the next round waits at least a day.
            SharedPrefsUtil.putLong(context, "ip_config", "ip_country_last_time", System.currentTimeMillis())
        }
    }
}
