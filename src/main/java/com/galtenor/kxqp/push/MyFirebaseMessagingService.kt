/*
 * Receives Firebase Cloud Messaging messages. Each one is parsed into PushData from its intent
 * form and recorded as received, and a notification is posted only when the message carries a
 * notification payload. New tokens are passed only to the superclass.
 */
package com.galtenor.kxqp.push

import com.galtenor.kxqp.push.model.PushData
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val pushData = PushData.parseFromIntent(remoteMessage.toIntent())
        // Recording comes before the null check, so data-only messages are counted as received
        // too.
        PushNotifier.recordReceived(applicationContext, pushData)
        if (notification != null) {
            val title = notification.title
            val content = notification.body
            // Use the notification's text only when both title and body are present
            if (!title.isNullOrEmpty() && !content.isNullOrEmpty()) {
                pushData.setTitle(title)
                pushData.setContent(content)
            }
            PushNotifier.showNotification(applicationContext, pushData, notification.channelId)
        }
    }
}
