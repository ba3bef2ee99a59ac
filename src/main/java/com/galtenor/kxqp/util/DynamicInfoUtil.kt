/*
 * Keeps a remotely supplied DynamicInfo config, which is parsed from JSON stored in DataStore the
 * first time a getter reads it. The getters return its config values, clamped to fixed ranges and
 * falling back to defaults. requestDynamicInfo fetches a fresh copy through ApiClient in a
 * coroutine. It replaces the in-memory state and the stored JSON only when the new copy differs.
 * After any successful response it lets PkgMatchStatisticsUtil try its report.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.DynamicInfo
import com.google.gson.JsonSyntaxException
import common.CoroutineLauncher
import app.network.ApiClient
import app.prefs.CallbackPreference
import java.util.concurrent.TimeUnit

object DynamicInfoUtil {

    private val dynamicInfoLazy: Lazy<CallbackPreference<DynamicInfo>> = lazy {
        createDynamicInfoState()
    }

    /**
     * Malformed JSON is printed and replaced by a default DynamicInfo, and so is a null result
     * from Gson.
     */
    private fun createDynamicInfoState(): CallbackPreference<DynamicInfo> {
        val json = DataStore.dynamicInfoJson().get()
        val dynamicInfo = try {
            JsonUtil.getGson().fromJson(json, DynamicInfo::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
        return CallbackPreference(dynamicInfo ?: DynamicInfo())
    }

    fun isEnabled(): Boolean = true

    /**
     * Because this delegates to the lazy, the DataStore read and parse happen on the first getter
     * call, not when the object loads.
     */
    private val state: CallbackPreference<DynamicInfo> by dynamicInfoLazy

    fun getRetryCount(): Int {
        val retryCount = state.readValue().config.retryCount
        // Values outside 0..20 and null both give 5; for example 25 gives 5, while 0 is kept.
        return retryCount?.takeIf { it in 0..20 } ?: 5
    }

    fun getCacheDurationMillis(): Long {
        val cacheDurationS = state.readValue().config.cacheDuration
        // The allowed range is 0..86400 seconds; for example 7200 gives 7,200,000 ms, while 100000
        // or null falls back to 3600 s, giving 3,600,000 ms.
        val cacheDuration = (cacheDurationS?.takeIf { it in 0..TimeUnit.HOURS.toSeconds(24).toInt() }
            ?: TimeUnit.HOURS.toSeconds(1)).toLong()
        return TimeUnit.SECONDS.toMillis(cacheDuration)
    }

    fun getConnectTimeoutMillis(): Long {
        val connectTimeout = state.readValue().config.connectTimeout
        // The value is taken as milliseconds in 0..30000; for example 45000 or null gives 5000.
        return (connectTimeout?.takeIf { it in 0..30 * 1000 } ?: (5 * 1000)).toLong()
    }

    fun getServerUrl(): String {
        // Both a null URL and an empty URL end up as "".
        return state.readValue().server.url?.takeIf { TextUtils.isEmpty(it).not() } ?: ""
    }

    fun getThreadCount(): Int {
        val threadCount = state.readValue().config.threadCount
        return threadCount?.takeIf { it in 0..10 } ?: 3
    }

    fun getDelayMillis(): Int {
        val delayMillis = state.readValue().config.delay
        // For example, a delay of 6000 is outside 0..5000 and gives 500.
        return delayMillis?.takeIf { it in 0..5 * 1000 } ?: 500
    }

    fun getReadTimeoutMillis(): Int {
        val readTimeout = state.readValue().config.readTimeout
        return readTimeout?.takeIf { it in 0..30 * 1000 } ?: (10 * 1000)
    }

    fun isForceUpdate(): Boolean {
        return false
    }

    fun requestDynamicInfo(context: Context) {

        fun onError(throwable: Throwable) {
            "requestDynamicInfo: onError: throwable = $throwable"
        }

        fun onSuccess(dynamicInfo: DynamicInfo) {
            // The comparison uses DynamicInfo's equals; when it reports equal, neither the state
            // nor the stored JSON is rewritten.
            if (dynamicInfo != state.readValue()) {
                state.setValue(dynamicInfo)
                DataStore.dynamicInfoJson().set(JsonUtil.toJsonString(dynamicInfo))
            }
        }

        CoroutineLauncher.launch {
            // Exceptions from the fetch, from onSuccess or from the report call end in onError and
            // do not propagate out of the coroutine.
            runCatching {
                val catching = ApiClient.cacheService.fetchAutoPubCount()
                "requestDynamicInfo: onSuccess: responseData = $catching"
                if (catching.isSuccess()) {
                    onSuccess(catching.data)
                }

                // The report attempt runs only for a successful response, after any new config has
                // been stored.
                if (catching.isSuccess()) PkgMatchStatisticsUtil.tryReportOnce(context)
            }.onFailure { onError(it) }
        }
    }

}
