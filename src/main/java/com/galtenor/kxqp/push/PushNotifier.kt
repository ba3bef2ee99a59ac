/*
 * Posts push notifications and reports push activity: FCM token upload, receive, show and click
 * statistics, and routing of opened pushes to PushHandler. A received push goes from
 * recordReceived to showNotification. Tapping the notification opens PushResolveActivity, which
 * calls handleClick and then dispatchResolve. Server-sourced pushes that carry BI data also post a
 * GMP webhook, coded 3000 on receipt and 3001 on click. Token work runs through tokenRunner, and
 * release is called on each failure path but not after a successful upload.
 */
package com.galtenor.kxqp.push

import a2.BaseSku
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.galtenor.kxqp.model.GmpWebhookRequest
import com.galtenor.kxqp.push.model.PushData
import com.galtenor.kxqp.push.model.PushDataBi
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.FirebaseIdUtil
import com.galtenor.kxqp.util.SdkVersionChecks
import com.galtenor.kxqp.util.TaskRunner
import common.CoroutineLauncher
import org.json.JSONObject
import app.push.PushHandler
import analytics.Analytics
import prefs.SharedPrefsUtil
import app.network.ApiClient

object PushNotifier {

    private val tokenRunner = TaskRunner()

    fun initToken(context: Context) {
        tokenRunner.execute {
            CoroutineLauncher.launch {
                FirebaseIdUtil.fetchPushToken { token ->
                    onTokenReceived(context, token)
                }
            }
        }
    }

    /**
     * An empty token is treated as a failed fetch, so the runner is released instead of uploading.
     */
    private fun onTokenReceived(context: Context, token: String) {
        if (TextUtils.isEmpty(token)) {
            tokenRunner.release()
        } else {
            reportToServer(context, token)
        }
    }

    /**
     * 上报fcm token
     */
    private fun reportToServer(context: Context, token: String) {
        CoroutineLauncher.launch {
            val json = JSONObject()
            json.put("fb_token", token)
            try {
                // On success the token is cached under push_config/push_token; a failed response
                // or any thrown error releases the runner.
                val responseData = ApiClient.plainService.postFbToken(json)
                if (responseData.isSuccess) {
                    SharedPrefsUtil.putString(context, "push_config", "push_token", token)
                } else {
                    tokenRunner.release()
                }
            } catch (throwable: Throwable) {
                tokenRunner.release()
            }
        }
    }

    fun showNotification(context: Context, data: PushData, notificationChannel: String?) {
        // Only "Service" and "Activity" are accepted; any other value, including null, falls back
        // to "Activity" in the builder below.
        val channelId = if (listOf("Service", "Activity").contains(notificationChannel)) {
            notificationChannel
        } else null
        val pendingIntent = createClickPendingIntent(context, data)
        val notification = BaseSku.Builder()
            .setChannel(channelId ?: "Activity")
            .setTitle(data.getTitle())
            .setContent(data.getContent())
            .setIcon(R.drawable.default_notification_icon)
            .setContentIntent(pendingIntent)
            .setPriority(
                if (SdkVersionChecks.isAtLeastSdk24()) {
                    5
                } else 2
            )
            .setAutoCancel(true)
            .build(context)
        // build may return null, in which case nothing is posted and no show statistic is sent.
        if (notification != null) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The unique id doubles as the notification id, so a push with the same id replaces
            // the earlier notification instead of adding another.
            notificationManager.notify(data.getUniqueId(), notification)
            reportShowStatistic(context, data)
        }
    }

    private fun createClickPendingIntent(context: Context, data: PushData): PendingIntent {
        val intent = PushResolveActivity.createResolveIntent(context, data, 1)
        // The unique id is also the request code, which gives each push its own PendingIntent.
        // FLAG_ONE_SHOT lets it fire once, and from=1 makes the click report "front".
        return PendingIntent.getActivity(context, data.getUniqueId(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
    }

    // 接受统计
    fun recordReceived(context: Context, data: PushData) {
        if (data.isServerSource()) {
            data.getPushBi()?.let {
                postGmpWebhook(it, false, data.getCreateTime())
            }
        }
    }

    // 显示统计
    private fun reportShowStatistic(context: Context, data: PushData) {
        // Pushes with no known source are not reported as shown.
        if (!data.hasKnownSource()) return
        Analytics.tracker.track("da_show_firebase_notification") {
            return@track mapOf(
                "title" to data.getTitle(),
                "content" to data.getContent(),
                "type" to "front",
                "id" to data.getId(),
                "gmpid" to data.getPushBi()?.getTaskId(),
                "show_time" to System.currentTimeMillis(),
                "enter_page" to data.getTypeName()
            )
        }
    }

    // 点击统计
    fun handleClick(context: Context, data: PushData, form: Int) {
        // Clicks on pushes with no known source are ignored entirely, webhook included.
        if (!data.hasKnownSource()) return
        if (data.isServerSource()) {
            data.getPushBi()?.let {
                postGmpWebhook(it, true, data.getCreateTime())
            }
        }
        Analytics.tracker.track("da_click_firebase_notification") {
            return@track mapOf(
                "title" to data.getTitle(),
                "content" to data.getContent(),
                "type" to if (form == 1) "front" else "back",
                "id" to data.getId(),
                "gmpid" to data.getPushBi()?.getTaskId(),
                "click_time" to System.currentTimeMillis(),
                "enter_page" to data.getTypeName()
            )
        }
    }

    fun dispatchResolve(context: Context, data: PushData) {
        // The result of the registry's matches for this push performs the action through execute;
        // handleIntent uses the same lookup but returns the result of handle.
        PushHandler.registry.matches(context, data).execute(context, data)
    }

    fun handleIntent(context: Context, intent: Intent): Boolean {
        val data = PushData.removeFromIntent(intent)
        // Empty push data yields false without consulting the registry.
        if (data.isEmpty()) {
            return false
        }
        return PushHandler.registry
            .matches(context, data)
            .handle(context, data)
    }

    private fun postGmpWebhook(bi: PushDataBi, isClick: Boolean, receiveTime: Long) {
        // Launched without waiting for a result, and any error is caught and dropped, so reporting
        // never disturbs receipt or click handling.
        CoroutineLauncher.launch {
            try {
                val body = GmpWebhookRequest(
                    bi.getLogId(),
                    bi.getLogStr(),
                    if (isClick) 3001 else 3000,
                    null,
                    null,
                    receiveTime,
                    null
                )
                ApiClient.primaryService.postGmpWebhook(body)
            } catch (throwable: Throwable) {
            }
        }
    }
}
