/*
 * Keeps a coin balance and shows the dialogs for trading 100 coins for a membership refresh. Two
 * in-memory counters, the total balance and the coins earned today, are loaded lazily from the
 * mc_config preferences. After each change, saveCoinCounts writes both back together. addCoins
 * raises both counters, a successful exchange lowers only the total, and resetDailyReward zeroes
 * the daily count on its first call of a new day. canExchange allows one exchange per calendar day
 * with at least 100 coins, based on the last_time_exchange stamp written by showExchangeDialog.
 */
package com.galtenor.kxqp.util

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import app.prefs.MemoryPreference
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import ext.GuideOverlayHelper
import prefs.SharedPrefsUtil
import com.galtenor.kxqp.util.ResourceUtils as ViewInflater
import java.util.concurrent.TimeUnit

object RewardCoinDialogs {

    /**
     * 显示兑换会员确认弹框
     */
    fun showExchangeDialog(
        context: Context, 
        continueCallback: () -> Unit,
        cancelCallback: () -> Unit = {}
    ) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val contentView = ViewInflater.inflateLayout(
            context,
            R.layout.dialog_mc_reward_exchange
        )
        dialog.setContentView(contentView)
        DialogUtil.setupWindow(dialog)
        contentView.findViewById<View>(R.id.tv_left).setOnClickListener {
            DialogUtil.dismissSafely(dialog)
        }
        val tvConfirm = contentView.findViewById<View>(R.id.tv_right)
        // Set before the confirm path dismisses the dialog, so the dismiss listener can tell
        // confirm apart from the left button, back or an outside touch. Those other routes all run
        // cancelCallback.
        var confirmed = false
        tvConfirm.setOnClickListener {
            confirmed = true
            DialogUtil.dismissSafely(dialog)
            val loadingDialog = LoadingDialogs.getInstance().showLoading(
                context,
                context.getString(R.string.loading),
                false
            )
            // Each callback switches to the main thread before it touches dialogs or shows toasts.
            LocalVipUtil.requestLocalVipRefresh(
                context,
                {
                    ThreadUtil.runOnMainThread {
                        DialogUtil.dismissSafely(loadingDialog)
                        // Fixed cost of 100 coins, the same threshold that canExchange checks.
                        deductCoins(context, 100)
                        showCongratsDialog(context)
                        // Stamping the exchange time makes canExchange return false for the rest
                        // of the day.
                        SharedPrefsUtil.putLong(
                            context, "mc_config",
                            "last_time_exchange",
                            System.currentTimeMillis()
                        )
                        continueCallback.invoke()
                    }
                },
                {
                    ThreadUtil.runOnMainThread {
                        DialogUtil.dismissSafely(loadingDialog)
                        // Only codes 3 and 400 get a message. Any other failure code just closes
                        // the loading dialog and runs neither callback.
                        when (it) {
                            3 -> {
                                ToastUtil.show(context, R.string.network_error_later)
                            }
                            // Handled like a used-up daily exchange: the time is stamped and
                            // continueCallback still runs, but no coins are deducted.
                            400 -> {
                                ToastUtil.show(context, R.string.mc_reward_coin_exchange_limit)
                                SharedPrefsUtil.putLong(
                                    context,
                                    "mc_config",
                                    "last_time_exchange",
                                    System.currentTimeMillis()
                                )
                                continueCallback.invoke()
                            }
                        }
                    }
                }
            )

        }
        
        // 设置dialog dismiss监听器，当不是通过确认按钮关闭时执行取消回调
        dialog.setOnDismissListener {
            if (!confirmed) {
                cancelCallback.invoke()
            }
        }
        
        DialogUtil.showSafely(dialog)
    }

    /**
     * 显示细则规范dialog
     */
    fun showRegulationDialog(context: Context, showTopHint: Boolean = false) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val contentView = ViewInflater.inflateLayout(
            context,
            R.layout.dialog_mc_reward_regulation
        )
        dialog.setContentView(contentView)
        DialogUtil.setupWindow(dialog)
        val topView = contentView.findViewById<View>(R.id.rl_top_view)
        // An empty listener makes the top view clickable, so taps on it are consumed there instead
        // of reaching the views behind it.
        topView.setOnClickListener {}
        if (showTopHint) {
            GuideOverlayHelper.show(topView)
        } else {
            GuideOverlayHelper.hide(topView)
        }
        // 设置dialog窗口属性，使其从顶部展示
        val window = dialog.window
        if (window != null) {
            val layoutParams = window.attributes
            window.setWindowAnimations(R.style.dialogFadeInAnim)
            layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.TOP
            window.attributes = layoutParams
        }

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        DialogUtil.showSafely(dialog)
    }

    /**
     * Read from preferences only on first access; after that the in-memory value is used and
     * changed.
     */
    private val coinCountState by lazy {
        MemoryPreference(SharedPrefsUtil.getInt(DataStore.appContext(),"mc_config", "coin_count", 0))
    }
    private val rewardCoinCountState by lazy {
        MemoryPreference(SharedPrefsUtil.getInt(DataStore.appContext(),"mc_config", "reward_coin_count", 0))
    }

    /**
     * 增加金币数量
     */
    fun addCoins(context: Context, count: Int = 10) {
        // Adds to both counters. Example: a total of 120 and 30 earned today, with the default
        // count of 10, become 130 and 40.
        val currentCoins = coinCountState
        currentCoins.setValue(currentCoins.readValue() + count)

        val currentRewardCoins = rewardCoinCountState
        currentRewardCoins.setValue(currentRewardCoins.readValue() + count)

        saveCoinCounts(context)
    }

    /**
     * 扣减金币数量
     */
    private fun deductCoins(context: Context, count: Int) {
        // Only the total is lowered; the coins earned today stay the same.
        val currentCoins = coinCountState
        currentCoins.setValue(currentCoins.readValue() - count)
        
        saveCoinCounts(context)
    }

    /**
     * 获取金币数量
     */
    fun getCoinCount(): MemoryPreference<Int> {
        return coinCountState
    }

    fun getRewardCoinCount(): MemoryPreference<Int> {
        return rewardCoinCountState
    }

    /**
     * 跨天后首次调用时，重置领取的金币数
     */
    fun resetDailyReward(context: Context) {
        var coins = getCoinCount().readValue()
        val hasRewarded = hasRewardedToday(context)
        // True when the stored reward day differs from today, including when nothing is stored
        // yet. Because the block stamps the current time, only the first call on a new day resets
        // the count.
        if (hasRewarded) {
            // 更新领取时间
            SharedPrefsUtil.putLong(
                context,
                "mc_config",
                "reward_time_record",
                System.currentTimeMillis()
            )
            // 重置领取的金币数
            SharedPrefsUtil.remove(context, "mc_config", "reward_coin_count")
            getRewardCoinCount().setValue(0)
        }
        coins = getCoinCount().readValue()
    }

    /**
     * 检查是否满足兑换条件
     * 1. 每自然日仅可兑换一次
     * 2. 金币数量不少于100
     */
    fun canExchange(context: Context): Boolean {
        val hasExchanged = hasExchangedToday(context)
        // Example: last exchange yesterday with 100 coins gives true. With 99 coins, or after an
        // exchange earlier today, it gives false.
        return hasExchanged && getCoinCount().readValue() >= 100
    }

    /**
     * 比较上次兑换日期与今日，今日尚未兑换时返回 true
     */
    private fun hasExchangedToday(context: Context): Boolean {
        val lastExchangeTime = SharedPrefsUtil.getLong(context, "mc_config", "last_time_exchange", 0)
        val todayDate = DateUtil.getDayStart(
            System.currentTimeMillis(),
            0
        )
        val lastExchangeDate = DateUtil.getDayStart(lastExchangeTime, 0)
        // Compares the start of each day rather than raw times, so any two moments on the same day
        // match. A missing stamp (0) always falls on a different day.
        return todayDate != lastExchangeDate
    }

    /**
     * 比较上次领取日期与今日，今日尚未领取时返回 true
     */
    private fun hasRewardedToday(context: Context): Boolean {
        val lastRewardDate = SharedPrefsUtil.getLong(
            context,
            "mc_config",
            "reward_time_record",
            0
        )
        val todayDate = DateUtil.getDayStart(System.currentTimeMillis(), 0)
        val lastRewardDateZero = DateUtil.getDayStart(lastRewardDate, 0)
        return todayDate != lastRewardDateZero
    }

    /**
     * 保存金币数量到SharedPreferences
     */
    private fun saveCoinCounts(context: Context) {
        // Both counters are written every time, even when only one of them changed.
        SharedPrefsUtil.putInt(
            context,
            "mc_config",
            "reward_coin_count",
                getRewardCoinCount().value
        )
        SharedPrefsUtil.putInt(
            context,
            "mc_config",
            "coin_count",
                getCoinCount().value
        )
    }

    /**
     * 显示兑换成功弹框
     */
    private fun showCongratsDialog(context: Context) {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val congratsView = ViewInflater.inflateLayout(
            context,
            R.layout.dialog_mc_reward_congrats
        )
        dialog.setContentView(congratsView)
        DialogUtil.setupWindow(dialog)
        
        // 2秒后自动关闭
        congratsView.postDelayed({
            DialogUtil.dismissSafely(dialog)
        }, TimeUnit.SECONDS.toMillis(2))
        
        DialogUtil.showSafely(dialog)
    }
}
