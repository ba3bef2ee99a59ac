/*
 * Manages rewarded-video offers that grant temporary VIP time: it caches the reward rule config,
 * decides whether a placement may show, and shows the related dialogs. The rule config lives in
 * mRewardRuleInfo, is loaded lazily from shared preferences and is refreshed by pullConfig at most
 * once a day. A watch flow runs from showRewardDialogAfterVipDialogCancel through checkLimit, then
 * the watch dialog, loadReward, showRewardVideo and requestVipReward, and ends in redeemSuccess.
 * redeemSuccess records a daily redemption count and timestamp in VipStatusFlow, which checkLimit
 * reads to cap redemptions at five per day. Server calls report their outcome through the callback
 * interfaces, and a server status of 0 clears the cached config.
 */
package com.galtenor.kxqp.util

import ad.reward.AdInterceptGate
import ad.reward.RewardAdManager
import vast.model.AdError as AdError2
import analytics.Analytics
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import com.galtenor.kxqp.model.RewardPlace
import com.galtenor.kxqp.model.RewardRule
import com.galtenor.kxqp.model.RewardRuleInfo
import com.galtenor.kxqp.model.RewardUserData
import com.galtenor.kxqp.top.R
import com.google.gson.JsonSyntaxException
import common.CoroutineLauncher
import common.NumberUtil
import common.ViewUtil
import app.network.ApiClient
import org.json.JSONObject
import prefs.SharedPrefsUtil
import app.prefs.VipStatusFlow
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import com.galtenor.kxqp.util.VipUtils
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 激励相关工具类
 */
object RewardUtil {

    /**
     * In-memory copy of the rule config. getRuleInfo fills it on first use, and saveRewardRuleInfo
     * and clearRewardConfig overwrite it together with the stored JSON.
     */
    private lateinit var mRewardRuleInfo: RewardRuleInfo

    /**
     * Counts watch-to-redeem successes for the current day. redeemSuccess increments it, and
     * checkLimit reads it or resets it to 0.
     */
    private val cancelRewardCountKey = intPreferencesKey("cancel_vip_reward_count")
    /**
     * Time of the last successful redemption. checkLimit uses it to decide whether the stored
     * count still belongs to today.
     */
    private val cancelRewardTimeKey = longPreferencesKey("cancel_vip_reward_time")

    interface UserDataCallback {
        fun onUserData(data: RewardUserData?)
        // errorCode is the server's data.status when it is not 1, or 3 when the response is not
        // successful or the request throws.
        fun onError(errorCode: Int)
    }

    /**
     * Both hooks default to no-ops, so callers override only the ones they need.
     */
    open class DialogCallback {
        open fun onSuccess2() {}
        open fun onFailed() {}
    }

    interface RewardReportCallback {
        fun onSuccess()
        fun onError(errorCode: Int)
    }

    fun isRewardAvailable(context: Context, placeId: Int): Boolean {
        return checkRewardAvailable(context, getRuleInfo(context), placeId)
    }

    /**
     * Placement 1 needs both a title and a description to count as available, while any other
     * placement needs only rewardContent. VIP users, intercepted users and unknown placeIds always
     * get false.
     */
    private fun checkRewardAvailable(context: Context, info: RewardRuleInfo, placeId: Int): Boolean {
        if (!isRewardEligible(context)) return false
        val place = findRewardPlace(info.places, placeId) ?: return false
        return if (placeId == 1) {
            !TextUtils.isEmpty(place.rewardTitle) && !TextUtils.isEmpty(place.rewardDesc)
        } else {
            !TextUtils.isEmpty(place.rewardContent)
        }
    }

    fun getRewardPlace(context: Context, placeId: Int): RewardPlace? {
        return findRewardPlace(getRuleInfo(context).places, placeId)
    }

    private fun findRewardPlace(places: List<RewardPlace?>?, placeId: Int): RewardPlace? {
        // Null entries and a null list are skipped, and the first match wins when placeIds repeat.
        return places?.firstOrNull { it != null && it.placeId == placeId }
    }

    /**
     * Lazily reads from preferences only once per process, and later calls return the cached
     * object until save or clear replaces it.
     */
    fun getRuleInfo(context: Context): RewardRuleInfo {
        if (!::mRewardRuleInfo.isInitialized) {
            mRewardRuleInfo = readRewardRuleInfo(context)
        }
        return mRewardRuleInfo
    }

    private fun readRewardRuleInfo(context: Context): RewardRuleInfo {
        val json = SharedPrefsUtil.getString(context, "reward_config", "reward_config_json", "")
        val info = try {
            JsonUtil.getGson().fromJson(json, RewardRuleInfo::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace(); null
        }
        // Falls back to a default rule with empty eventId and null lists when parsing throws
        // JsonSyntaxException or yields null, so callers never receive null.
        return info ?: RewardRuleInfo("", null, null, 0)
    }

    private fun isRewardEligible(context: Context): Boolean {
        if (AdInterceptGate.shouldIntercept(context)) return false
        if (VipUtils.isVip(context)) return false
        return true
    }

    /**
     * Shows a non-cancelable loading dialog, then loads a cached or fresh reward ad. Every path
     * afterwards dismisses that dialog before calling onNext or onFailed.
     */
    private fun loadReward(activity: Activity, refer: String,
                           onNext: () -> Unit, onFailed: () -> Unit) {
        val float: Dialog = LoadingDialogs.getInstance().showLoading(
            activity, activity.getString(R.string.loading), false
        )
        DialogUtil.show(float)
        RewardAdManager.loadCacheOrPull(
            activity,
            { showRewardVideo(activity, float, onNext, onFailed) },
            { onRewardLoadError(activity, float, onFailed, it) }
        )
    }

    private fun showRewardVideo(activity: Activity, dialog: Dialog,
                                onNext: () -> Unit, onFailed: () -> Unit) {
        // Runs once the ad has loaded. The success branch goes on to verify the grant, and the
        // failure branch only closes the loading dialog.
        LocalVipUtil.requestCancelVipOneHours(
            activity,
            { requestVipReward(dialog, activity, onNext, onFailed) },
            { onRewardVideoFailed(dialog, onFailed, it) }
        )
    }

    private fun requestVipReward(dialog: Dialog, activity: Activity,
                                 onNext: () -> Unit, onFailed: () -> Unit) {
        CoroutineLauncher.launch {
            DialogUtil.dismiss(dialog)
            // The grant is confirmed by VipReceiveChecker rather than assumed, so a finished video
            // without a received VIP still ends in onFailed with a retry toast.
            if (VipReceiveChecker.isVipReceived(activity)) {
                onNext()
            } else {
                onFailed()
                ToastUtil.showToast(activity, R.string.claim_failed_try_again)
            }
        }
    }

    private fun onRewardVideoFailed(dialog: Dialog, onFailed: () -> Unit, code: Int) {
        CoroutineLauncher.launch {
            DialogUtil.dismiss(dialog)
            onFailed()
        }
    }

    private fun onRewardLoadError(activity: Activity, dialog: Dialog,
                                   onFailed: () -> Unit, error: AdError2) {
        // The raw error message is shown immediately, and a localized toast follows inside the
        // coroutine. The claim-failed message is chosen only when the error equals
        // AdError2.claimFailed().
        ToastUtil.showText(activity, error.message)
        CoroutineLauncher.launch {
            ToastUtil.showToast(
                activity,
                if (error == AdError2.claimFailed()) R.string.claim_failed_try_again
                else R.string.video_load_failed_try_again
            )
            DialogUtil.dismiss(dialog)
            onFailed()
        }
    }

    private fun clearRewardConfig(context: Context) {
        // Resets the cache to the same default used when parsing fails, and removes the stored
        // JSON so a restart does not restore it.
        mRewardRuleInfo = RewardRuleInfo("", null, null, 0)
        SharedPrefsUtil.clear(context, "reward_config", "reward_config_json")
    }

    private fun saveRewardRuleInfo(context: Context, info: RewardRuleInfo) {
        // Updates memory and storage together, so getRuleInfo and the persisted copy stay in step.
        mRewardRuleInfo = info
        SharedPrefsUtil.putString(context, "reward_config", "reward_config_json",
            JsonUtil.toJsonString(info))
    }

    private fun closeCongratsDialog(dialog: Dialog, view: View) {
        DialogUtil.dismiss(dialog)
    }

    private fun onCongratsDismiss(callback: DialogCallback?, dialogInterface: DialogInterface) {
        callback?.onSuccess2()
    }

    fun showCongratsDialog(context: Context, rights: Int,
                           rightTime: Int, callback: DialogCallback?) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val contentView = ResourceUtils.inflateLayout(context, R.layout.dialog_reward_congrats)
        dialog.setContentView(contentView)
        DialogUtil.setupWindow(dialog)

        val contentText = contentView.findViewById<TextView>(R.id.tv_content)
        contentText.text = context.getString(
            R.string.reward_dialog_congratulation_content1,
            getRightsText(context, rights),
            formatRightTime(rightTime)
        )

        contentView.findViewById<View>(R.id.iv_close).setOnClickListener { closeCongratsDialog(dialog, it) }
        // Because onSuccess2 is called from the dismiss listener, it fires on any dismissal,
        // whether by the close button or otherwise.
        dialog.setOnDismissListener { onCongratsDismiss(callback, it) }
        DialogUtil.show(dialog)
    }

    /**
     * Maps rights codes 2, 3 and 4 to a label followed by a trailing space for insertion into
     * sentences. Any other code yields an empty string.
     */
    fun getRightsText(context: Context, rights: Int): String {
        return when (rights) {
            2 -> context.getString(R.string.reward_rights_no_ad) + " "
            3 -> context.getString(R.string.reward_rights_multi_open) + " "
            4 -> context.getString(R.string.reward_rights_private) + " "
            else -> ""
        }
    }

    /**
     * Returns true while fewer than five redemptions are recorded for the current day. It returns
     * false when the Fq1 test is disabled or the user is already VIP.
     */
    suspend fun checkLimit(context: Context): Boolean {
        if (!AbTestHelper.isFq1Enabled()) return false
        if (VipUtils.isVip(context)) return false

        val rewardCancelOneHoursRestTime = VipStatusFlow.get(cancelRewardTimeKey, 0L)
        // Finds the day window that holds the last redemption. If the stored time is 0, that
        // window lies in the past and the count is reset.
        val lastDay = DialogUtil.getDayStart(rewardCancelOneHoursRestTime, 0).time
        val nextDay = lastDay + TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()
        var currentRewardRestTime = 0
        // For example, with 3 redemptions recorded earlier today the count stays 3, and 3 < 5
        // gives true. If the last redemption was yesterday, the count is written back as 0 and the
        // method also returns true.
        if (now in lastDay until nextDay) {
            currentRewardRestTime = VipStatusFlow.get(cancelRewardCountKey, 0)
        } else {
            VipStatusFlow.put(cancelRewardCountKey, 0)
        }
        return currentRewardRestTime < 5
    }

    /**
     * rightTime is in seconds, so 5400 becomes 1.5 hours before TimeFormatUtil formats it.
     */
    fun formatRightTime(rightTime: Int): String {
        val hours = rightTime / 3600.0
        return TimeFormatUtil.formatTime(hours)
    }

    fun rightHours(rightTime: Int): Double {
        // 5400 seconds becomes 1.5, which is then passed to NumberUtil.round.
        return NumberUtil.round(rightTime / 3600.0)
    }

    fun pullConfig(context: Context) {
        val lastTime = SharedPrefsUtil.getLong(context, "reward_config", "last_time", 0L)
        // Throttles the fetch to one per 24 hours. abs also blocks a fetch when the stored time
        // lies up to a day in the future.
        if (abs(System.currentTimeMillis() - lastTime) <= TimeUnit.DAYS.toMillis(1)) return
        CoroutineLauncher.launchIo {
            val param = JSONObject()
            try {
                param.put("event_id", getRuleInfo(context).eventId)
                param.put("version", "20220721")
            } catch (e: Exception) {
                e.printStackTrace()
                return@launchIo
            }
            runCatching {
                val responseData = ApiClient.primaryService.queryVideoConf(param)
                "pullRewardConfig: onSuccess: responseData = $responseData"
                // The timestamp is written once the call returns, even when isSuccess is false, so
                // an unsuccessful reply still waits a day before the next try.
                SharedPrefsUtil.putLong(context, "reward_config", "last_time", System.currentTimeMillis())
                // Only a config that differs from the cached one is compared and saved, so
                // repeated identical replies cause no VIP refresh.
                if (responseData.isSuccess && responseData.data != getRuleInfo(context)) {
                    // Checks placement 1 under the new and the cached config, and refreshes VIP
                    // state only when availability differs between them.
                    val before = checkRewardAvailable(context, responseData.data, 1)
                    val after = checkRewardAvailable(context, mRewardRuleInfo, 1)
                    if (before != after) VipUtils.refreshVip(context)
                    saveRewardRuleInfo(context, responseData.data)
                }
            }.onFailure { throwable ->
                "pullRewardConfig: onError: throwable = $throwable"
            }
        }
    }

    /**
     * Queries the user's reward data for the current eventId. The result is delivered from the
     * launchIo coroutine, not necessarily on the main thread.
     */
    fun pullData(context: Context, callback: UserDataCallback) {
        CoroutineLauncher.launchIo {
            val param = JSONObject()
            try {
                param.put("event_id", getRuleInfo(context).eventId)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launchIo
            }
            runCatching {
                val responseData = ApiClient.primaryService.exchangeVideoNum(param)
                "pullRewardUserData: onSuccess: responseData = $responseData"
                if (responseData.isSuccess) {
                    // Status 1 is success, and status 0 also wipes the cached config before being
                    // reported as an error. Every other status is forwarded unchanged.
                    if (responseData.data.status == 1) {
                        callback.onUserData(responseData.data)
                    } else {
                        if (responseData.data.status == 0) {
                            clearRewardConfig(context)
                        }
                        callback.onError(responseData.data.status)
                    }
                    return@launchIo
                }
                callback.onError(3)
            }.onFailure { throwable ->
                "pullRewardUserData: onError: throwable = $throwable"
                callback.onError(3)
            }
        }
    }

    /**
     * Reports a finished video and uses the same status handling as pullData: 1 succeeds, 0 clears
     * the config, a non-success reply or an exception gives 3.
     */
    fun rewardReport(context: Context, callback: RewardReportCallback) {
        CoroutineLauncher.launchIo {
            val param = JSONObject()
            try {
                param.put("event_id", getRuleInfo(context).eventId)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launchIo
            }
            runCatching {
                val responseData = ApiClient.primaryService.reportVideoDone(param)
                "rewardReport: onSuccess: responseData = $responseData"
                if (responseData.isSuccess) {
                    if (responseData.data.status == 1) {
                        callback.onSuccess()
                    } else {
                        if (responseData.data.status == 0) {
                            clearRewardConfig(context)
                        }
                        callback.onError(responseData.data.status)
                    }
                    return@launchIo
                }
                callback.onError(3)
            }.onFailure { throwable ->
                "rewardReport: onError: throwable = $throwable"
                callback.onError(3)
            }
        }
    }

    /**
     * 发奖成功弹窗（Fp2），弹窗关闭后回调 onNext。
     */
    fun showCongratulationDialogFp2(context: Context, rightTimes: Int,
                                    onNext: () -> Unit) {
        // The rightTimes value in seconds fills both the headline and the hint, and onNext runs
        // once the dialog is dismissed, whichever button closed it.
        CoroutineLauncher.launch {
            val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
            val contentView = ResourceUtils.inflateLayout(context, R.layout.dialog_reward_congrats_fp2)
            dialog.setContentView(contentView)
            DialogUtil.setupWindow(dialog)

            val tvVipTime = contentView.findViewById<TextView>(R.id.tv_vip_time)
            val timeText = formatRightTime(rightTimes)
            tvVipTime.text = context.getString(R.string.any_hours, timeText)
            val tvVipTimeHint = contentView.findViewById<TextView>(R.id.tv_vip_time_hint)
            tvVipTimeHint.text = context.getString(R.string.valid_for_24_hours, timeText)

            // 点击关闭
            contentView.findViewById<ImageView>(R.id.tv_confirm).setOnClickListener {
                DialogUtil.dismiss(dialog)
            }
            contentView.findViewById<View>(R.id.iv_close).setOnClickListener {
                DialogUtil.dismiss(dialog)
            }

            dialog.setOnDismissListener { onNext.invoke() }
            DialogUtil.show(dialog)
        }
    }

    /**
     * 兑换弹窗（Fp2），点击兑换或规则按钮后关闭弹窗，并以对应规则回调 onNext。
     */
    fun showExchangeDialogFp2(context: Context, rewardRule1: RewardRule,
                              rewardRule2: RewardRule, leftExchange: Int,
                              onNext: (RewardRule) -> Unit) {
        // The exchange button returns rewardRule1 and the rule button returns rewardRule2. The
        // close button dismisses without calling onNext.
        CoroutineLauncher.launch {
            val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
            val contentView = ResourceUtils.inflateLayout(context, R.layout.dialog_reward_exchange_fp2)
            dialog.setContentView(contentView)
            DialogUtil.setupWindow(dialog)

            // 标题
            val tvTitle = contentView.findViewById<TextView>(R.id.tv_title)
            tvTitle.text = context.getString(R.string.redeem_24h_vip,
                formatRightTime(rewardRule1.rightTime))

            // 规则按钮
            val btnWatch = contentView.findViewById<TextView>(R.id.tv_rule)
            btnWatch.text = context.getString(R.string.get_72h_vip_3_6,
                formatRightTime(rewardRule2.rightTime),
                leftExchange,
                rewardRule2.requiredCount)
            btnWatch.setOnClickListener {
                DialogUtil.dismiss(dialog)
                onNext.invoke(rewardRule2)
            }

            // 次数足够时更新广告标识和按钮背景
            val iconAd = contentView.findViewById<TextView>(R.id.iv_ad_sign)
            // For example, with leftExchange 6 and requiredCount 6 the ad icon visibility is
            // toggled and the button background changes, while with 5 the layout defaults stay.
            if (leftExchange >= rewardRule2.requiredCount) {
                ViewUtil.changeVisibility(iconAd)
                btnWatch.setBackgroundResource(R.drawable.bg_fp1_watch_video_dialog_btn)
            }

            // 关闭按钮
            contentView.findViewById<View>(R.id.iv_close).setOnClickListener {
                DialogUtil.dismiss(dialog)
            }

            // 兑换按钮
            contentView.findViewById<View>(R.id.tv_exchange).setOnClickListener {
                DialogUtil.dismiss(dialog)
                onNext.invoke(rewardRule1)
            }

            DialogUtil.show(dialog)
        }
    }

    /**
     * Only shows a static notice, and closing it triggers no callback.
     */
    fun showTimesRunOutDialog(context: Context) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val contentView = ResourceUtils.inflateLayout(context, R.layout.dialog_reward_times_run_out)
        dialog.setContentView(contentView)
        DialogUtil.setupWindow(dialog)

        contentView.findViewById<View>(R.id.iv_close).setOnClickListener { closeDialog(dialog, it) }
        DialogUtil.show(dialog)
    }

    fun showWatchVideoDialog(context: Context, rights: Int, callback: DialogCallback?) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val contentView = ResourceUtils.inflateLayout(context, R.layout.dialog_reward_watch_video)
        dialog.setContentView(contentView)
        DialogUtil.setupWindow(dialog)

        val contentText = contentView.findViewById<TextView>(R.id.tv_content)
        contentText.text = context.getString(
            R.string.reward_dialog_watch_video_content1,
            getRightsText(context, rights)
        )

        contentView.findViewById<View>(R.id.iv_close).setOnClickListener { closeDialogFromWatch(dialog, it) }
        contentView.findViewById<View>(R.id.btn_watch_video).setOnClickListener { onWatchVideoClicked(dialog, callback, it) }
        DialogUtil.show(dialog)
    }

    private fun closeDialogFromWatch(dialog: Dialog, view: View) {
        DialogUtil.dismiss(dialog)
    }

    /**
     * The watch button closes the dialog and reports through onFailed, while the close button only
     * dismisses and calls nothing.
     */
    private fun onWatchVideoClicked(dialog: Dialog, callback: DialogCallback?, view: View) {
        DialogUtil.dismiss(dialog)
        callback?.onFailed()
    }

    private fun closeDialog(dialog: Dialog, view: View) {
        DialogUtil.dismiss(dialog)
    }

    /**
     * VIP 弹窗取消后，在指定的支付路径且未超出次数限制时弹出激励视频弹窗
     */
    suspend fun showRewardDialogAfterVipDialogCancel(
        activity: Activity, payPath: Int,
        onNext: () -> Unit = {}, onCancel: () -> Unit = {}
    ) {
        // Only these pay paths can lead to the reward offer, and the offer also requires
        // checkLimit to allow another redemption today. Other paths return without calling onNext
        // or onCancel.
        if (payPath !in listOf(15, 17, 10, 19, 9)) return
        if (checkLimit(activity)) {
            showRewardDialogAfterVipCancel(activity, "type_vip_popup", onNext, onCancel, {})
        }
    }

    private fun showRewardDialogAfterVipCancel(
        activity: Activity, refer: String,
        onNext: () -> Unit = {},
        onCancel: () -> Unit = {},
        onFailed: () -> Unit = {}
    ) {
        // The dialog cannot be dismissed by touching outside it. onCancel fires from the close
        // button or from a back-press cancel, and a plain dismiss does not trigger the cancel
        // listener, so onCancel is not invoked twice.
        CoroutineLauncher.launchMain {
            val dialog = Dialog(activity, R.style.pop_custom_dialog_theme)
            val contentView = ResourceUtils.inflateLayout(activity, R.layout.dialog_reward_watch_video_fp1)
            dialog.setContentView(contentView)
            dialog.setCanceledOnTouchOutside(false)
            DialogUtil.setupWindow(dialog)

            val btnWatch = contentView.findViewById<TextView>(R.id.tv_watch_video)
            contentView.findViewById<View>(R.id.iv_close).setOnClickListener {
                DialogUtil.dismiss(dialog); onCancel()
            }
            // 系统返回键取消弹窗时同样回调 onCancel
            dialog.setOnCancelListener { onCancel() }
            btnWatch.setOnClickListener {
                Analytics.track("da_click_ad_free_vip_dialog") { mapOf("refer" to refer) }
                // A failed load or grant only calls onFailed and leaves this dialog open, so the
                // user can try again or close it.
                loadReward(activity, refer, { redeemSuccess(dialog, onNext, refer) }, { onFailed() })
            }
            DialogUtil.show(dialog)
        }
        // Tracked right after the UI coroutine is launched, not after the dialog is confirmed
        // visible.
        Analytics.track("da_show_ad_free_vip_dialog") { mapOf("refer" to refer) }
    }

    private fun redeemSuccess(dialog: Dialog, onNext: () -> Unit, refer: String) {
        // The count and timestamp written here are what checkLimit reads. The write runs
        // asynchronously, so a checkLimit call made immediately afterwards may still see the old
        // count.
        CoroutineLauncher.launchIo {
            val read = VipStatusFlow.get(cancelRewardCountKey, 0)
            VipStatusFlow.put(cancelRewardCountKey, read + 1)
            VipStatusFlow.put(cancelRewardTimeKey, System.currentTimeMillis())
        }
        // Closes the watch dialog; the loading dialog was already dismissed in requestVipReward.
        DialogUtil.dismiss(dialog)
        onNext()
        Analytics.track("da_redeem_success") { mapOf("refer" to refer, "right_time" to 1) }
    }
}
