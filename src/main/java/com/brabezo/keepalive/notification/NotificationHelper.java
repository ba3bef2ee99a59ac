package com.brabezo.keepalive.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galtenor.kxqp.top.R;

/** The quiet "app running" notification that keeps the keep-alive service in the foreground. */
public class NotificationHelper {
    private static final String CHANNEL = "keep_alive";

    public static Notification buildNotification(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL, ctx.getString(R.string.app_running), NotificationManager.IMPORTANCE_MIN));
            }
            return new NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(ctx.getString(R.string.app_name)).setContentText(ctx.getString(R.string.app_running))
                    .setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true).build();
        } catch (Exception e) {
            return null;
        }
    }
}
