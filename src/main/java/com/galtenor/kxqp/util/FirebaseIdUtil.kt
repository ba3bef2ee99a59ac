/*
 * Fetches two Firebase identifiers asynchronously, the Analytics app instance id and the Cloud
 * Messaging registration token, and hands each one to a callback the caller supplies. Each public
 * fetch starts the library task inside runCatching, so if starting the task throws, the exception
 * is swallowed and the callback is never called. The completion handler passes the result to the
 * callback, or an empty string if the task failed or returned null. The push token path also
 * forwards that same value to AnalyticsTracker.setUserToken.
 */
package com.galtenor.kxqp.util

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseIdUtil {

    /**
     * Runs when the task completes; a failure is turned into an empty string rather than rethrown,
     * so the caller always gets a String.
     */
    private fun onAppInstanceIdComplete(
        supplier: (String) -> Unit,
        task: Task<String>
    ) {
        fun logMessage(): String = ""
        if (!task.isSuccessful) {
            logMessage().v {
                "Firebase analytics failed."
            }
            task.exception
            supplier.invoke("")
            return
        }
        val result = task.result
        logMessage().v {
            "getAppInstanceId result = $result"
        }
        supplier.invoke(result ?: "")
    }

    fun fetchAppInstanceId(context: Context, supplier: (String) -> Unit) {
        runCatching {
            FirebaseAnalytics.getInstance(context)
                .appInstanceId
                .addOnCompleteListener { task ->
                    onAppInstanceIdComplete(supplier, task)
                }
        }
    }

    private fun onPushTokenComplete(
        supplier: (String) -> Unit,
        task: Task<String>
    ) {
        fun logMessage(): String = ""
        if (!task.isSuccessful) {
            logMessage().v {
                "logFirebasePushTokenAsUserProperties: Fetching FCM registration token failed."
            }
            task.exception
            supplier.invoke("")
            return
        }

        // FCM registration token
        val pushToken = task.result
        logMessage().v {
            "getPushToken result = $pushToken"
        }
        supplier.invoke(pushToken ?: "")
        // This is reached only on success and only after the supplier returns; it uses the same
        // empty-string fallback as the supplier.
        AnalyticsTracker.setUserToken(pushToken ?: "")
    }

    fun fetchPushToken(supplier: (String) -> Unit) {
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    onPushTokenComplete(supplier, task)
                }
        }
    }

}
