/*
 * Manages the activity icon list and each game's red-dot and click state, all kept in the
 * activity_config preferences. fetchActivities pulls the list at most every two hours and keeps
 * only complete entries. When the result differs from the current list, it resets the per-game
 * state of both old and new ids, then replaces the memory list and its stored JSON.
 * getActivityList loads that JSON into memory on first use, and the other methods read or write
 * the per-game keys by gameId.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import app.network.ApiClient
import com.galtenor.kxqp.model.ActivityInfoM
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonSyntaxException
import common.CoroutineLauncher
import common.ListUtil
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 活动图标工具
 **/
object ActivityIconUtil {
    /**
     * This list is set on the first getActivityList call and replaced by fetchActivities. Because
     * it is lateinit, reading it before either has run throws.
     */
    private lateinit var mActivityInfoList: List<ActivityInfoM>

    // 支持的 type 类型
    private val types = arrayOf(1, 2, 3, 4)

    /**
     * 从sp中获取[ActivityInfoM] 的集合
     **/
    @JvmStatic
    fun getActivityList(context: Context): List<ActivityInfoM> = with(this) {
        // A malformed stored string is caught and printed, which leaves parsedList null before
        // ListUtil.nonNull.
        if (!this::mActivityInfoList.isInitialized) {
            val string = readActivityJson(context)
            val type = object : TypeToken<List<ActivityInfoM>>() {}.type
            var parsedList: List<ActivityInfoM>? = null
            try {
                parsedList = JsonUtil.getGson().fromJson(string, type)
            } catch (u: JsonSyntaxException) {
                u.printStackTrace()
            }
            mActivityInfoList = ListUtil.nonNull(parsedList)
        }
        mActivityInfoList
    }

    /**
     * 活动图标是否显示 红点
     */
    @JvmStatic
    fun shouldShowNoticePoint(context: Context, gameId: Int): Boolean {
        // The default is true, so a game shows the dot until clearNoticePoint stores false. It
        // shows again after clearChangedNoticeKeys removes the key.
        return SharedPrefsUtil.getBoolean(
            context,
            "activity_config",
            "activity_show_notice_point_$gameId",
            true
        )
    }

    private fun readActivityJson(context: Context): String {
        return SharedPrefsUtil.getString(context, "activity_config", "activity_info_json", "")
    }

    private fun filterValidActivities(list: List<ActivityInfoM>): List<ActivityInfoM> {
        val validList = mutableListOf<ActivityInfoM>()
        for (item in list) {
            // Every kept entry needs an image URL and a type in types. Type 1 also needs clickPkg,
            // types 2 and 4 need clickUrl, and type 3 needs nothing more. For example, a type 5
            // entry, or a type 2 entry with no clickUrl, is dropped.
            if (item.type in types && !TextUtils.isEmpty(item.imageUrl)) {
                when (item.type) {
                    1 -> if (!TextUtils.isEmpty(item.clickPkg)) {
                        validList.add(item)
                    }

                    2, 4 -> if (!TextUtils.isEmpty(item.clickUrl)) {
                        validList.add(item)
                    }

                    3 -> validList.add(item)
                }
            }
        }
        return validList
    }

    @JvmStatic
    fun fetchActivities(context: Context) {
        val lastTime = SharedPrefsUtil.getLong(context, "activity_config", "last_time", 0L)
        val now = System.currentTimeMillis()
        if (abs(now - lastTime) <= TimeUnit.HOURS.toMillis(2)) {
            return
        }
        CoroutineLauncher.launch {
            try {
                val apiService = ApiClient.primaryService
                val responseData = apiService.queryActivity()
                "queryActivity: onSuccess: responseData = $responseData".e
                // The timestamp is saved before the success check, so a failed but returned
                // response also waits two hours. An exception skips this line, and the next call
                // retries.
                SharedPrefsUtil.putLong(
                    context,
                    "activity_config",
                    "last_time",
                    System.currentTimeMillis()
                )
                if (responseData.isSuccess()) {
                    val rvList = filterValidActivities(list = ListUtil.nonNull(responseData.data))
                    // getActivityList runs first so the lateinit list is loaded before the next
                    // line reads it directly. The comparison is list equality, so any change in
                    // entries or their order counts as different.
                    if (rvList != getActivityList(context)) {
                        clearChangedNoticeKeys(context, mActivityInfoList, rvList)
                        mActivityInfoList = rvList
                        val jsonString = JsonUtil.getGson().toJson(
                            mActivityInfoList,
                            object : TypeToken<List<ActivityInfoM>>() {}.type
                        )
                        writeActivityJson(context, jsonString)
                    }
                }
            } catch (throwable: Throwable) {
                "queryActivity: onError: throwable = $throwable".e
            }
        }
    }

    private fun clearChangedNoticeKeys(
        context: Context,
        oldList: List<ActivityInfoM>,
        newList: List<ActivityInfoM>
    ) {
        // Ids from both lists are cleared, so a game present in both is reset too. Its dot shows
        // again, and with the click time back at 0, isIconClickExpired returns true.
        val ids = oldList.map { it.gameId } + newList.map { it.gameId }
        for (id in ids) {
            SharedPrefsUtil.remove(context, "activity_config", "activity_show_notice_point_$id")
            SharedPrefsUtil.remove(context, "activity_config", "last_time_click_icon_$id")
        }
    }

    private fun writeActivityJson(context: Context, json: String) {
        SharedPrefsUtil.putString(context, "activity_config", "activity_info_json", json)
    }

    @JvmStatic
    fun clearNoticePoint(context: Context, gameId: Int) {
        SharedPrefsUtil.putBoolean(
            context,
            "activity_config",
            "activity_show_notice_point_$gameId",
            false
        )
    }

    fun isIconClickExpired(context: Context, gameId: Int): Boolean {
        val lastTime =
            SharedPrefsUtil.getLong(context, "activity_config", "last_time_click_icon_$gameId", 0L)
        val now = System.currentTimeMillis()
        // A game that was never clicked reads 0 and counts as expired. Otherwise it expires once
        // more than a day has passed in either direction since the last click.
        return abs(now - lastTime) > TimeUnit.DAYS.toMillis(1)
    }

    fun markIconClicked(context: Context, gameId: Int) {
        SharedPrefsUtil.putLong(
            context,
            "activity_config",
            "last_time_click_icon_$gameId",
            System.currentTimeMillis()
        )
    }

}
