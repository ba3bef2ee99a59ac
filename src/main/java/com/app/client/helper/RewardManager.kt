package com.app.client.helper

import android.content.Context
import app.network.ApiClient
import com.galtenor.kxqp.model.MaRewardResponseInfo
import com.galtenor.kxqp.model.RewardGetVipBean
import com.galtenor.kxqp.model.RewardRule
import com.galtenor.kxqp.util.LocalVipUtil
import com.galtenor.kxqp.util.RewardUtil
import common.CoroutineLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The reward page's server side: the event and the user's counts (video/info), a watched video
 * (video/done), and the exchange of banked videos for VIP (LocalVipUtil, video/exch). Answers come
 * on the main thread; failure codes: 3 the event is offline, 2 too few videos, -1 no answer.
 */
class RewardManager private constructor() {
    interface RewardInfoCallback {
        fun onSuccess(info: MaRewardResponseInfo)
        fun onFailure(info: MaRewardResponseInfo?, msgCode: Int)
    }

    open class RewardActionCallback {
        open fun onConfirm() {}
        open fun onDismiss() {}
    }

    private var rewardInfo = MaRewardResponseInfo()

    /** The rule of the last exchange. */
    private var exchangeRule: RewardRule? = null

    /** The last answer (an offline, empty event before any). */
    fun getRewardInfo() = rewardInfo

    fun fetchRewardInfo(context: Context, callback: RewardInfoCallback) = CoroutineLauncher.launch {
        val answer = runCatching { ApiClient.primaryService.queryRewardInfo(eventOf(context)) }.getOrNull()
        answer?.data?.takeIf { answer.isSuccess() }?.let { rewardInfo = it }
        withContext(Dispatchers.Main) {
            when {
                answer == null -> callback.onFailure(null, -1)
                !answer.isSuccess() || !rewardInfo.showIcon() -> callback.onFailure(rewardInfo, 3)
                else -> callback.onSuccess(rewardInfo)
            }
        }
    }

    fun reportWatched(context: Context, callback: RewardInfoCallback) = CoroutineLauncher.launch {
        runCatching { ApiClient.primaryService.reportVideoDone(eventOf(context)) }
        fetchRewardInfo(context, callback)
    }

    /** Exchanges the rule that the banked videos buy: the largest one affordable, as the server also picks. */
    fun exchangeVip(context: Context, callback: RewardInfoCallback) {
        val rule = RewardUtil.getRuleInfo(context).rules?.filter { it.requiredCount <= rewardInfo.user.leftExchangeNum }
            ?.maxByOrNull { it.requiredCount }
        exchangeRule = rule
        LocalVipUtil.exchangeLocalVipFromReward(context, rule?.let { RewardGetVipBean(it.rightTime, it.requiredCount) },
            { fetchRewardInfo(context, callback) },
            { code ->
                fetchRewardInfo(context, object : RewardInfoCallback {
                    override fun onSuccess(info: MaRewardResponseInfo) = callback.onFailure(info, code)
                    override fun onFailure(info: MaRewardResponseInfo?, msgCode: Int) = callback.onFailure(info, code)
                })
            })
    }

    /** No videos or exchanges left today. */
    fun showLimitDialog(context: Context) = RewardUtil.showTimesRunOutDialog(context)

    fun showWatchAdDialog(context: Context, callback: RewardActionCallback) =
        RewardUtil.showWatchVideoDialog(context, 0, object : RewardUtil.DialogCallback() {
            override fun onFailed() = callback.onConfirm()
        })

    fun showExchangeSuccessDialog(context: Context, callback: RewardActionCallback) =
        RewardUtil.showCongratsDialog(context, 0, (exchangeRule ?: RewardUtil.getRuleInfo(context).rules?.firstOrNull())?.rightTime ?: 0,
            object : RewardUtil.DialogCallback() {
                override fun onSuccess2() = callback.onDismiss()
            })

    private fun eventOf(context: Context) = JSONObject().put("event_id", RewardUtil.getRuleInfo(context).eventId)

    companion object {
        private val instance = RewardManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
