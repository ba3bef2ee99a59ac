/*
 * Receives Firebase Cloud Messaging callbacks and only logs each incoming notification's title and
 * body under one tag; new registration tokens go to the superclass without being stored.
 */
package com.galtenor.kxqp.util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        TagLogger.log("FirebaseMessage","onMessageReceived: ");
        RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
        TagLogger.log("FirebaseMessage","onMessageReceived: notification = "+remoteNotification);
        // Data-only messages carry no notification payload, so getNotification returns null and
        // only the first two log lines are written.
        if(remoteNotification != null){
            TagLogger.log("FirebaseMessage","onMessageReceived: title = "+remoteNotification.getTitle()+
                    "body = "+remoteNotification.getBody());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
