/*
 * Fetches the user's A/B groups from the server, caches them in DataStore for two hours, and fires
 * a one-time reopen analytics event once daily refresh is enabled. Both public fetchers launch
 * getAbInfo in a coroutine and discard its result, so callers read the groups from DataStore
 * afterwards. The mutex runs fetches one at a time, so a second caller waits and then usually
 * finds the cache fresh.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.ServiceAbInfo
import common.CoroutineLauncher
import extensions.asBoolean
import extensions.isNotTrue
import extensions.toJsonValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.network.ApiClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

object ServiceAbUtil {

    private val mutex = Mutex()

    private suspend fun getAbInfo(newUser: Boolean): Set<String> {
        return mutex.withLock {
            scheduleDailyRefresh()
            // A failed request leaves abFetchTime unchanged, so the next call retries straight
            // away.
            if (isCacheFresh()) {
                return DataStore.abGroups.readValue()
            }

            try {
                val body = JSONObject().apply {
                    put("newUser", DataStore.newUserFlag.readValue().toJsonValue())
                }
                val service = if (newUser) ApiClient.slowService else ApiClient.statsService
                val responseData = service.queryUserAb(body)
                // Diagnostic text; it is built but not emitted anywhere.
                "getAbGroup: onSuccess: responseData = $responseData"
                if (!responseData.isSuccess) {
                    return emptySet()
                }
                DataStore.abFetchTime.set(System.currentTimeMillis())
                val serviceAbInfo = responseData.data as ServiceAbInfo
                DataStore.abGroups.setValue(serviceAbInfo.groups ?: emptySet())
                // Daily refresh is enabled only when the stored new-user flag is set and the
                // server flag is not true. scheduleDailyRefresh is then called again so the reopen
                // event can fire during this same call.
                if (DataStore.newUserFlag.readValue() && serviceAbInfo.flag.asBoolean().isNotTrue() && DataStore.dailyRefreshEnabled.value.isNotTrue()) {
                    DataStore.dailyRefreshEnabled.set(true)
                    scheduleDailyRefresh()
                }
                return DataStore.abGroups.readValue()
            } catch (e: Exception) {
                // Diagnostic text; it is built but not emitted anywhere.
                "getAbGroup: onError: e = $e"
            }
            // Reached only after an exception. Because withLock is inline, the returns above leave
            // getAbInfo directly.
            emptySet()
        }
    }

    private fun scheduleDailyRefresh() {
        // The event lambda calls markDailyReopen, which sets dailyReopenMarked, so once it has run
        // this check blocks further events.
        if (DataStore.dailyRefreshEnabled.value && DataStore.dailyReopenMarked.value.isNotTrue()) {
            Analytics.instance.trackEvent { markDailyReopen() }
        }
    }

    private fun markDailyReopen(): String {
        DataStore.dailyReopenMarked.set(true)
        return "da_re_open"
    }

    private fun isCacheFresh(): Boolean {
        // The limit is 7,200,000 ms. A fetch 7,000,000 ms ago counts as fresh and one 7,300,000 ms
        // ago does not. Because of absoluteValue, a fetch time up to two hours in the future also
        // counts as fresh.
        return System.currentTimeMillis().minus(DataStore.abFetchTime.value).absoluteValue <= TimeUnit.HOURS.toMillis(2)
    }

    fun getCachedString(): String {
        return runCatching {
            DataStore.abCachedString.readValue()
        }.getOrDefault("")
    }

    fun fetchDailyAbInfo() {
        CoroutineLauncher.launch { getAbInfo(false) }
    }
    fun fetchNewUserAbInfo() {
        // The pending flag is cleared before the launch, so the new-user fetch is requested only
        // once, even if it fails.
        if (DataStore.newUserPending.value) {
            DataStore.newUserPending.set(false)
            CoroutineLauncher.launch { getAbInfo(true) }
        }
    }

}
