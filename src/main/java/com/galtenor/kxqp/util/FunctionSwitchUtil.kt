/*
 * Keeps server-driven feature switches, caching the latest response in memory and as JSON in
 * shared preferences, and rolls a per-device random flag for the five switch types in spKeys.
 * requestFunctionSwitch fetches in a coroutine unless the last recorded request is within two
 * hours. A response that differs from the cache replaces it, and each tracked switch whose value
 * changed is re-rolled by setRandomOn, which stores or clears its flag and notifies listeners
 * registered through addListener. Callers read either the cached server status or the rolled flag,
 * and status 2 counts as on in both.
 */
package com.galtenor.kxqp.util

import android.content.Context
import b2.ListenerList
import com.galtenor.kxqp.model.AddSupportSwitch
import com.galtenor.kxqp.model.AnrTraceSwitch
import com.galtenor.kxqp.model.FunctionSwitchResponse
import com.galtenor.kxqp.model.ResponseData
import com.galtenor.kxqp.model.StartSupportSwitch
import com.galtenor.kxqp.model.Switch
import com.galtenor.kxqp.model.UmengSwitch
import com.galtenor.kxqp.model.ZendeskSwitch
import com.google.gson.JsonSyntaxException
import common.CoroutineLauncher
import prefs.SharedPrefsUtil
import app.network.ApiClient
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object FunctionSwitchUtil {

    /**
     * Null until first read or first applied response; once set it is only replaced, never
     * cleared.
     */
    private var cachedSwitch: FunctionSwitchResponse? = null

    /**
     * Only these types get a random roll, a stored flag and listener notification when their value
     * changes.
     */
    private val spKeys: Map<Class<out Switch>, String> = mapOf(
        UmengSwitch::class.java to "umeng_random_on",
        AnrTraceSwitch::class.java to "anr_trace_random_on",
        ZendeskSwitch::class.java to "zendesk_main_guide",
        AddSupportSwitch::class.java to "add_not_support",
        StartSupportSwitch::class.java to "start_not_support"
    )

    private class SwitchListenerList : ListenerList<Context, Switch?>()

    private val listeners = ConcurrentHashMap<Class<out Switch>, SwitchListenerList>()

    /**
     * An empty or unparseable saved string leaves the result null, so it falls back to an empty
     * response and callers never receive null.
     */
    private fun loadCachedSwitch(context: Context): FunctionSwitchResponse {
        if (cachedSwitch == null) {
            val json = readSavedJson(context)
            try {
                cachedSwitch = JsonUtil.getGson().fromJson(json, FunctionSwitchResponse::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            if (cachedSwitch == null) {
                cachedSwitch = FunctionSwitchResponse()
            }
        }
        return cachedSwitch!!
    }

    private fun readSavedJson(context: Context): String {
        return SharedPrefsUtil.getString(context, "function_switch", "function_switch_json", "")
    }

    private fun findSwitch(
        functionSwitch: FunctionSwitchResponse,
        switchClass: Class<out Switch>
    ): Switch? {
        // Matches the exact runtime class, so a subclass of switchClass is not found; the first
        // match wins.
        for (switch in functionSwitch.switches()) {
            if (switch != null && switchClass == switch.javaClass) {
                return switch
            }
        }
        return null
    }

    @JvmStatic
    fun isFunctionOn(context: Context, switchClass: Class<out Switch>): Boolean {
        // Uses the cached server status only, not the locally rolled flag.
        return isSwitchActive(getSwitch(context, switchClass))
    }

    /**
     * 仅检查 SharedPreferences 中是否已启用
     */
    fun isSwitchSpEnabled(context: Context?, switchClass: Class<out Switch>): Boolean {
        return isSpFlagSet(context, spKeys[switchClass])
    }

    private fun isSpFlagSet(context: Context?, key: String?): Boolean {
        // Only a stored 2 counts as enabled. setRandomOn stores 1 for a rolled-in switch with
        // status 1, which reads as off here.
        return key != null &&
                SharedPrefsUtil.getInt(context, "function_switch", key, 0) == 2
    }

    fun isSwitchActive(switch: Switch?): Boolean {
        return switch?.status == 2
    }

    @JvmStatic
    fun requestFunctionSwitch(context: Context) {
        val lastRequestTime = SharedPrefsUtil.getLong(context, "function_switch", "last_time", 0L)
        val timeDiff = System.currentTimeMillis() - lastRequestTime
        // With the default 0 the gap is huge and the fetch proceeds. abs also skips a last_time
        // less than two hours in the future, such as after the clock moves back.
        if (abs(timeDiff) <= TimeUnit.HOURS.toMillis(2)) {
            return
        }
        CoroutineLauncher.launch {
            runCatching {
                val responseData = ApiClient.primaryService.requestFunctionSwitch()
                "requestFunctionSwitch: onSuccess: responseData = $responseData"
                // Saved for any response, even an unsuccessful one, but not when the call throws,
                // so a failed call can retry on the next invocation.
                SharedPrefsUtil.putLong(context, "function_switch", "last_time", System.currentTimeMillis())
                if (responseData.isSuccess()) {
                    applyFunctionSwitch(context, responseData.data)
                }
            }.onFailure {
                "requestFunctionSwitch: onError: throwable = $it"
            }
        }
    }

    private fun applyFunctionSwitch(
        context: Context,
        currFunctionSwitch: FunctionSwitchResponse
    ) {
        val oldFunctionSwitch = loadCachedSwitch(context)
        // Relies on FunctionSwitchResponse equality: an identical response writes nothing and
        // notifies no one.
        if (cachedSwitch != currFunctionSwitch) {
            cachedSwitch = currFunctionSwitch
            for ((key, value) in spKeys) {
                val currSwitch = findSwitch(currFunctionSwitch, key)
                val oldSwitch = findSwitch(oldFunctionSwitch, key)
                // Unchanged switches keep their earlier random outcome; only changed ones are
                // re-rolled.
                if (oldSwitch != currSwitch) {
                    setRandomOn(context, currSwitch, value)
                }
            }
            SharedPrefsUtil.putString(
                context,
                "function_switch",
                "function_switch_json",
                JsonUtil.toJsonString(
                    currFunctionSwitch
                )
            )
        }
    }

    /**
     * 按百分比随机决定是否在本地启用该开关，并通知对应的监听者
     */
    private fun setRandomOn(context: Context, switch: Switch?, spKey: String) {
        // Reverse lookup from preference key back to switch type, used to find the listener list.
        val switchClass = spKeys.entries.firstOrNull { it.value == spKey }?.key
        "setRandomOn: $switchClass = $switch"
        if (switch?.status == 2 || switch?.status == 1) {
            if (switch?.percentage != null) {
                var isRandomOn: Boolean
                val percentage = switch.percentage?.toInt()
                if (percentage == 100) {
                    isRandomOn = true
                } else {
                    // Example: with percentage 30 the switch is on when nextInt, from 0 to 99, is
                    // 0 to 29, so about 30 in 100 devices; a percentage of 0 or below is never on.
                    val nextInt = Random().nextInt(100)
                    "setRandomOn: nextInt = $nextInt"
                    isRandomOn = percentage!! > nextInt
                }
                "setRandomOn: randomOn = $isRandomOn"
                if (isRandomOn) {
                    // Stores 2 when the switch status is 2 and 1 when it is 1.
                    SharedPrefsUtil.putInt(
                        context,
                        "function_switch",
                        spKey,
                        if (!isSwitchActive(switch)) 1 else 2
                    )
                } else {
                    SharedPrefsUtil.remove(
                        context,
                        "function_switch",
                        spKey
                    )
                }
            } else {
                SharedPrefsUtil.remove(context, "function_switch", spKey)
            }
        } else {
            // Any other status, or a switch absent from the response, clears the flag.
            SharedPrefsUtil.remove(context, "function_switch", spKey)
        }
        // Listeners hear every re-roll, receiving null when the switch vanished from the response.
        switchClass?.let { listeners[it]?.notifyListeners(context, switch) }
    }

    @Synchronized
    fun addListener(
        target: Class<out Switch>,
        listener: (Context, Switch?) -> Unit
    ) {
        // Synchronized so that racing registrations for one type share a single list.
        listeners.getOrPut(target) { SwitchListenerList() }.add(listener)
    }

    fun getSwitch(context: Context, switchClass: Class<out Switch>): Switch? {
        return findSwitch(loadCachedSwitch(context), switchClass)
    }
}
