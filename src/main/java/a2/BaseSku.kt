package a2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/** The app's notification builder: the channel is made on first use, named by its id. */
class BaseSku {
    class Builder {
        private var channel = ""
        private var title: String? = null
        private var content: String? = null
        private var icon = 0
        private var contentIntent: PendingIntent? = null
        private var priority = 0
        private var autoCancel = false

        fun setChannel(channel: String) = apply { this.channel = channel }
        fun setTitle(title: String?) = apply { this.title = title }
        fun setContent(content: String?) = apply { this.content = content }
        fun setIcon(icon: Int) = apply { this.icon = icon }
        fun setContentIntent(intent: PendingIntent?) = apply { contentIntent = intent }

        /** An importance (N and later, up to 5) or a priority (up to 2). */
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setAutoCancel(autoCancel: Boolean) = apply { this.autoCancel = autoCancel }

        /** Null when the notification can't be built. */
        fun build(context: Context): Notification? = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(channel, channel, priority.coerceIn(NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_HIGH)))
            }
            NotificationCompat.Builder(context, channel).setSmallIcon(icon).setContentTitle(title).setContentText(content)
                .setContentIntent(contentIntent).setPriority(priority.coerceIn(NotificationCompat.PRIORITY_MIN, NotificationCompat.PRIORITY_MAX))
                .setAutoCancel(autoCancel).build()
        }.getOrNull()
    }
}
