/*
 * Fetches this device's new-user profile from the server and passes it to analytics, the
 * statistics manager, the data store and an optional callback. Requests start from init: once at
 * startup, whenever the device-id observer fires, and on each true refresh trigger. The atomic
 * state moves from IDLE to REQUESTING, then to COOLDOWN on success or back to IDLE on failure, so
 * only one request runs at a time. After a success, a delayed task returns COOLDOWN to IDLE and
 * may request again.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.content.Context
import app.network.ApiClient
import com.android.staticslio.StatisticsManager
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.NewUserInfo
import device.DeviceIdUtils
import common.CoroutineLauncher
import helper.NewFlagHelper
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.flow.filter
import org.json.JSONObject
import statistics.UserPropertyKeys

object NewUserHelper {

    /**
     * Shared by every request path; only compareAndSet changes it, so a request is sent only by
     * the caller that moves it out of IDLE.
     */
    private val state = AtomicReference(RequestState.IDLE)

    /**
     * Receives the non-blank user id and extras after a successful response; when null, nobody is
     * notified.
     */
    var callback: ((String, Map<String, Any?>?) -> Unit)? = null

    /**
     * 计算冷却时长，最长3小时，另加30秒以内的随机抖动
     */
    @Suppress("ConstantLocale")
    private fun generateDelayTime(serverTimestamp: Int): Long {
        val fallbackTime = TimeUnit.HOURS.toMillis(3)
        if (serverTimestamp == 0) {
            return fallbackTime
        } else {
            try {
                // Example: if the computed target date is 45 minutes after the server time, delay
                // is 45 min, min() keeps it, and 0 to 29,999 ms of jitter is added. A delay above
                // 3 h is capped at 3 h before jitter.
                val milliseconds = TimeUnit.SECONDS.toMillis(serverTimestamp.toLong())
                val targetDate = DateUtil.getDateAfterDays(
                    milliseconds,
                    1,
                    TimeZone.getTimeZone("Asia/Shanghai")
                )
                val delay = targetDate.time - milliseconds
                return if (delay > 0) {
                    val maxDelay = min(delay, fallbackTime)
                    maxDelay + Random.nextLong(TimeUnit.SECONDS.toMillis(30))
                } else {
                    // The zero timestamp, a non-positive delay and the exception path all return
                    // exactly 3 h with no jitter.
                    fallbackTime
                }
            } catch (_: Exception) {
                return fallbackTime
            }
        }
    }

    @Synchronized
    private fun getNewUserInfo(filterOldUser: Boolean) {
        CoroutineLauncher.launch suspendBlock@{
            if (DataStore.biDeviceId().get().isEmpty()) {
                return@suspendBlock
            }
            val isNewUser = DataStore.newUserFlag().get()
            // With filterOldUser set, a device whose new-user flag is already cleared sends
            // nothing.
            if (filterOldUser && !isNewUser) {
                return@suspendBlock
            }
            // check state
            if (state.compareAndSet(RequestState.IDLE, RequestState.REQUESTING).not()) {
                return@suspendBlock
            }

            try {
                val context = DataStore.application()
                val params = JSONObject().apply {
                    put("biDeviceId", DataStore.biDeviceId().get())
                    put("newflag", NewFlagHelper.toFlag(isNewUser))
                    val packageInfo = ApkParser.getPackageInfo(
                        context,
                        context.packageName
                    )
                    // Sends 0 when package info is unavailable.
                    put("installTime", packageInfo?.firstInstallTime ?: 0L)
                    put("clientTime", System.currentTimeMillis())
                    put("ua", DeviceIdUtils.getUserAgent(context))
                    put("uqid", AppBaseHelper.getUqid(context))
                    put("uqid_created", AppBaseHelper.getUqidCreated(context))
                    put("time_zone", getTimeZoneOffsetHours())
                    put("set_api_value", 1)
                }
                val response = ApiClient.plainService.queryUserInfo(params)
                if (response.isSuccess) {
                    // COOLDOWN blocks all other triggers until the delayed task below resets the
                    // state.
                    state.compareAndSet(RequestState.REQUESTING, RequestState.COOLDOWN)
                    reportUserInfo(response.data!!)
                    val appContext = DataStore.application()
                    setTocInfo(appContext, response.data!!)
                    // After the first success, filtered calls skip the request.
                    DataStore.newUserFlag().set(false)
                    DataStore.newUserInfoJson().set(JsonUtil.toJsonString(response.data))
                    val serverTimestamp = response.data!!.serverTime ?: 0
                    CoroutineLauncher.postDelayed(generateDelayTime(serverTimestamp)) {
                        if (state.compareAndSet(RequestState.COOLDOWN, RequestState.IDLE)) {
                            // The follow-up request is sent unfiltered only when this request was
                            // made as a new user. Otherwise it passes true, and the flag just
                            // cleared makes it return early.
                            getNewUserInfo(isNewUser.not())
                        }
                    }
                    // The mark is written once, only while it still holds its default.
                    if (DataStore.isFeatureEnabled() && DataStore.newUserMark().isDefault()) {
                        DataStore.newUserMark().update(1)
                    }
                    response.data!!.userId?.takeIf { it.isNotBlank() }?.let {
                        callback?.invoke(it, response.data!!.extras)
                    }
                } else {
                    // Returning to IDLE lets the next trigger retry. The event records whether the
                    // new-user flag is still set.
                    state.compareAndSet(RequestState.REQUESTING, RequestState.IDLE)
                    Analytics.track("use_nuser_cache") {
                        mapOf("da_use_cache" to if (DataStore.newUserFlag().get()) "是" else "否")
                    }
                }
            } catch (throwable: Throwable) {
                state.compareAndSet(RequestState.REQUESTING, RequestState.IDLE)
            }
        }
    }

    /**
     * 获取设备的时区偏移量（以小时为单位）
     *
     * @return 时区偏移量的小时数，范围在-12到12之间
     */
    private fun getTimeZoneOffsetHours(): Int {
        val rawOffsetMillis = java.util.TimeZone.getDefault().rawOffset
        // Integer division truncates toward zero, so +5:30 (19,800,000 ms) gives 5 and −3:30 gives
        // −3. rawOffset excludes daylight saving.
        val rawOffsetHours = rawOffsetMillis / (1000 * 60 * 60)

        // 确保结果在-12到12之间
        return when {
            // Zones such as +13 or +14 are reported as 12.
            rawOffsetHours < -12 -> -12
            rawOffsetHours > 12 -> 12
            else -> rawOffsetHours
        }
    }

    /**
     * Ignores its string argument. It serves both as the startup call and as the device-id
     * observer, and always filters out old users.
     */
    private val refreshCallback: (String) -> Unit = {
        getNewUserInfo(true)
    }

    private fun reportUserInfo(newUserInfo: NewUserInfo) {
        val userInfoMap: MutableMap<String, Any?> = HashMap()
        userInfoMap[UserPropertyKeys.userId()] = newUserInfo.userId
        userInfoMap[UserPropertyKeys.userType()] = newUserInfo.userType
        userInfoMap[UserPropertyKeys.groupId()] = newUserInfo.groupId
        userInfoMap[UserPropertyKeys.tag()] = newUserInfo.tag
        userInfoMap[UserPropertyKeys.channel()] = newUserInfo.channel
        userInfoMap[UserPropertyKeys.subChannel()] = newUserInfo.subChannel
        userInfoMap[UserPropertyKeys.activityId()] = newUserInfo.activityId
        userInfoMap[UserPropertyKeys.source()] = newUserInfo.source
        userInfoMap[UserPropertyKeys.medium()] = newUserInfo.medium
        userInfoMap[UserPropertyKeys.campaign()] = newUserInfo.campaign

        // Extras with non-null values are added and may overwrite the standard keys set above;
        // null values are skipped.
        newUserInfo.extras?.forEach {
            (k, v) ->
            if (v?.toString() != null) {
                userInfoMap[k] = v
            }
        }

        // Written after the extras, so these secondary keys always carry the response's own
        // source, medium and campaign.
        userInfoMap[UserPropertyKeys.sourceSecondary()] = newUserInfo.source
        userInfoMap[UserPropertyKeys.mediumSecondary()] = newUserInfo.medium
        userInfoMap[UserPropertyKeys.campaignSecondary()] = newUserInfo.campaign

        // The properties are stored first, then committed.
        Analytics.putUserProperties(userInfoMap)
        Analytics.commit()
    }

    private fun setTocInfo(context: Context, newUserInfo: NewUserInfo) {
        // Runs off the calling coroutine. If no statistics manager instance is returned, nothing
        // is written.
        CoroutineLauncher.launchAsync {
            ThreadUtil.execute {
                val statisticsManager = StatisticsManager.getInstance(context)
                if (statisticsManager != null) {
                    statisticsManager.putExtra_common_info("nuser_id", newUserInfo.userId)
                    statisticsManager.putExtra_common_info("nuserid_channel", newUserInfo.channel)
                    statisticsManager.putExtra_common_info("nuserid_sub_channel", newUserInfo.subChannel)
                }
            }
        }
    }

    /**
     * Requests immediately, then re-requests on device-id changes for new users only.
     */
    fun init() {
        refreshCallback("")
        DataStore.biDeviceId().observe(refreshCallback)

        CoroutineLauncher.launch {
            // Each true refresh trigger requests without the old-user filter, but still only from
            // IDLE.
            DataStore.refreshTrigger().filter { it }.collect {
                getNewUserInfo(false)
            }
        }
    }

    enum class RequestState {
        IDLE, // 可触发请求
        REQUESTING, // 请求中
        COOLDOWN, // 请求完成，冷却中
    }
}
