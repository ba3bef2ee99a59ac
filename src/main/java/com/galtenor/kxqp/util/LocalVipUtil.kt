/*
 * Asks the server for local VIP rights and stores them as a bit mask. Every entry point goes
 * through requestLocalVip with an action code: 1 for the throttled check, 2 for a reward exchange
 * carrying a RewardGetVipBean, 4 for a refresh and 5 for a call to exchangeVideoOnce with an empty
 * JSON body. On success, the request time is saved in SharedPrefs, where checkLocalVip reads it to
 * skip requests made within 30 minutes, and the new mask replaces the stored one. When a check
 * flips the overall VIP flag from on to off and a right was lost, the pay dialog opens.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import androidx.annotation.IntRange
import com.galtenor.kxqp.model.LocalVip
import com.galtenor.kxqp.model.RewardGetVipBean
import common.CoroutineLauncher
import app.manage.LoadingDialogs as LoadingDialog
import app.network.ApiClient
import org.json.JSONObject
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object LocalVipUtil {
    @JvmStatic
    fun checkLocalVip(activity: Activity) {
        // This timestamp is written only after a successful response. With the 0L default, the
        // first call goes ahead.
        val lastTimeRequestLocalVip = SharedPrefsUtil.getLong(
            activity,
            "user_info",
            "last_time_request_local_vip",
            0L
        )
        val currentTime = System.currentTimeMillis()
        // Taking abs means a stored time in the future also throttles; for example, a time 10
        // minutes ahead gives an interval of 10 minutes, which is under 30.
        val interval = abs(currentTime - lastTimeRequestLocalVip)

        // 30 分钟内不重复请求
        if (interval <= TimeUnit.MINUTES.toMillis(30)) {
            return
        }
        // Action 1 is the only action given an onExpire callback, and requestLocalVip calls
        // onExpire only for action 1.
        requestLocalVip(
            activity, 1,
            onExpire = { scheduleLocalVipRefresh(activity) })
    }


    /**
     * Called from inside the CoroutineLauncher block, so the dialog is posted through
     * ThreadUtil.runOnMain. The loading dialog is dismissed even when the activity is finishing.
     */
    private fun scheduleLocalVipRefresh(activity: Activity) {
        if (!activity.isFinishing) {
            ThreadUtil.runOnMain {
                launchVipPage(activity)
            }
        }
        LoadingDialog.dismiss()
    }

    private fun launchVipPage(activity: Activity) {
        PayDialogUtil.showPayDialogOfType(activity, 19)
    }

    /**
     * Returns true when bStatus has any of the five checked rights that aStatus lacks. The caller
     * passes the old mask first, so this detects a right that was lost; for example, old with noAd
     * and new without it gives true. Rights that were only gained give false.
     */
    private fun hasUpgradedRights(bStatus: Int, aStatus: Int): Boolean {
        if (VipRights.hasVip(bStatus) && !VipRights.hasVip(aStatus)) {
            return true
        }
        if (VipRights.hasNoAd(bStatus) && !VipRights.hasNoAd(aStatus)) {
            return true
        }
        if (VipRights.hasMultiOpen(bStatus) && !VipRights.hasMultiOpen(aStatus)) {
            return true
        }
        if (VipRights.hasSecretZone(bStatus) && !VipRights.hasSecretZone(aStatus)) {
            return true
        }
        if (VipRights.hasSpecialRight(bStatus) && !VipRights.hasSpecialRight(aStatus)) {
            return true
        }
        return false
    }


    /**
     * Returns at once; the request and every callback run later inside the launched coroutine.
     */
    private fun requestLocalVip(
        context: Context,
        action: Int,
        bean: RewardGetVipBean? = null,
        onSuccess: () -> Unit = {},
        onFailed: (Int) -> Unit = {},
        onExpire: () -> Unit = {},
    ) {
        fun logMessage(): String = "requestLocalVip: "
        CoroutineLauncher.launch {
            val json = JSONObject()
            // For action 5 the body is never filled, so it is sent as an empty JSONObject.
            val onceAction = 5
            if (action != onceAction) {
                // If the bean cannot be serialized or a put fails, the coroutine returns without
                // calling onSuccess or onFailed.
                try {
                    if (action == 2) {
                        val jsonObject = JsonUtil.toJsonObject(bean)
                        json.put("reward", jsonObject)
                    }
                    json.put("action", action)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }
            }
            try {
                val responseData = if (action == onceAction) {
                    ApiClient.primaryService.exchangeVideoOnce(json)
                } else {
                    ApiClient.primaryService.exchangeVideo(json)
                }
                logMessage().d {
                    "onSuccess: responseData = $responseData"
                }
                if (responseData.isSuccess()) {// 更新Vip状态
                    // Saved for every successful action, not just 1, so a successful reward or
                    // refresh also restarts the 30-minute throttle in checkLocalVip.
                    SharedPrefsUtil.putLong(
                        context,
                        "user_info",
                        "last_time_request_local_vip",
                        System.currentTimeMillis()
                    )
                    // The old mask and the earlier VIP flag must be read before setLocalVipStatus
                    // overwrites the stored mask; otherwise both comparisons below would see only
                    // the new state.
                    val oldVipStatus = VipRights.getLocalVipStatus(context)
                    val localVipBean = responseData.data
                    val vipBefore = VipUtils.isVip(context)
                    val newVipStatus = localVipBean.calcRightsMask()
                    VipUtils.logVipState(context, "LocalVipUtil", "requestLocalVip onSuccess before:")
                    VipRights.setLocalVipStatus(context, newVipStatus)
                    val vipAfter = VipUtils.isVip(context)
                    VipUtils.logVipState(context, "LocalVipUtil", "requestLocalVip onSuccess after:")
                    // onSuccess runs before refreshVip and onExpire, whatever the VIP change.
                    onSuccess.invoke()
                    val hasVipChanged = vipBefore != vipAfter

                    // vip状态变化后，刷新vip
                    if (hasVipChanged) {
                        VipUtils.refreshVip(context)
                        // The pay page is shown only for action 1, only when VIP went from true to
                        // false, and only when at least one right was lost.
                        if (action == 1 &&
                            !vipAfter && hasUpgradedRights(oldVipStatus, newVipStatus)
                        ) {// Vip权益变化，弹出vip界面
                            onExpire.invoke()
                        }
                    }
                } else {
                    // Only the refresh action (4) passes on the server's code; every other failed
                    // response reports 3.
                    onFailed.invoke(
                        if (action == 4) {
                            responseData.code
                        } else {
                            3
                        }
                    )
                }
            } catch (throwable: Throwable) {
                // Catching Throwable also covers errors thrown while reading the response; these
                // also report 3.
                logMessage().d {
                    "onError: throwable = $throwable"
                }
                onFailed.invoke(3)
            }
        }
    }

    // 各项权益按位组合：vip=1, noAd=2, multiOpen=4, secretZone=8
    @IntRange(from = 0, to = 15)
    private fun LocalVip.calcRightsMask(): Int {
        // Adds the bit of each enabled right, and a null rights object or null entry counts as
        // disabled; for example, vip and secretZone give 1 + 8 = 9, within the declared 0..15.
        var status = 0
        if (rights?.vip?.isEnabled == true) { // vip
            status += 1
        }
        if (rights?.noAd?.isEnabled == true) { // 关闭广告
            status += 2
        }
        if (rights?.multiOpen?.isEnabled == true) { // 多开
            status += 4
        }
        if (rights?.secretZone?.isEnabled == true) { // 私密空间
            status += 8
        }
        return status
    }

    /**
     * 从激励视频获得Vip权益奖励
     */
    fun exchangeLocalVipFromReward(
        context: Context,
        bean: RewardGetVipBean?,
        onSuccess: () -> Unit,
        onFailed: (Int) -> Unit
    ) {
        fun logMessage(): String = "exChangeLocalVipFromReward: "
        // onExpire keeps its default no-op, so losing rights through a reward exchange never opens
        // the pay dialog.
        requestLocalVip(
            context = context,
            action = 2,
            bean = bean,
            onSuccess = onSuccess,
            onFailed = onFailed
        )
    }

    fun requestCancelVipOneHours(
        context: Context,
        onSuccess: () -> Unit,
        onFailed: (Int) -> Unit
    ) {
        fun logMessage(): String = "requestCancelVipOneHours: "
        // Action 5 skips building the body and is sent to exchangeVideoOnce instead of
        // exchangeVideo.
        requestLocalVip(
            context = context,
            action = 5,
            bean = null,
            onSuccess = onSuccess,
            onFailed = onFailed
        )
    }

    fun requestLocalVipRefresh(
        context: Context,
        onSuccess: () -> Unit,
        onFailed: (Int) -> Unit
    ) {
        // This is the only path whose onFailed can receive the server's response code instead of
        // 3.
        requestLocalVip(
            context = context,
            action = 4,
            bean = null,
            onSuccess = onSuccess,
            onFailed = onFailed
        )
    }
}
