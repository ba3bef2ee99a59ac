package com.galtenor.kxqp.push

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.Manifest
import android.os.Looper
import app.manage.Base64Util
import app.manage.LockAppManager
import com.brabezo.home.grid.LockActivity
import com.brabezo.home.grid.forgetLockCache
import com.brabezo.home.grid.makeClone
import com.brabezo.home.grid.startedIntents
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import download.DownloadManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** An FCM message as Play services hands it over: notification payload plus the app's data. */
    private fun deliver(id: String, type: Int, title: String, vararg fields: Pair<String, Any>) {
        val json = JSONObject().put("id", id).put("type", type).put("title", title).put("content", "c")
        fields.forEach { json.put(it.first, it.second) }
        deliverData(id, title, json.toString())
    }

    private fun deliverData(id: String, title: String, data: String) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id)
            .putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "body $id")
            .putExtra("zm_notification_data", Base64Util.encodeBase64(data))
        val before = notifications.size
        // Play services' broadcast reaches FCM's receiver, which binds the messaging service and hands it the message.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, ComponentName(app, MyFirebaseMessagingService::class.java), service.onBind(event))
        app.sendBroadcast(intent.setPackage(app.packageName))
        val end = System.currentTimeMillis() + 5000
        while (notifications.size == before && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private val titles get() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()
    private fun posted(title: String) = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** Taps the notification: its PendingIntent opens PushResolveActivity, which runs the handler; returns what that opened. */
    private fun tap(n: Notification): Intent? {
        n.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val resolve = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(PushResolveActivity::class.java, resolve).create()
        return shadowOf(app).nextStartedActivity
    }

    // One test: FCM keeps its binding to the messaging service in a static, tied to the first test's app.
    @Test
    fun pushesPostNotificationsAndTapsRunTheHandlerOfTheirType() {
        deliver("1", 1, "Go VIP")
        deliver("2", 5, "Read this", "click_url" to "https://example.com/news")
        deliver("3", 9, "Odd")
        deliver("4", 5, "No link")
        assertEquals(setOf("Go VIP", "Read this", "Odd", "No link"), titles)
        assertEquals("com.galtenor.kxqp.ui.NewPayActivity", tap(posted("Go VIP"))!!.component!!.className)
        val web = tap(posted("Read this"))!!
        assertEquals("com.galtenor.kxqp.ui.WebWhatsActivity", web.component!!.className)
        assertEquals("https://example.com/news", web.getStringExtra("click_url"))
        // An unknown type, or a web push without its url: shown, but the tap opens nothing.
        assertNull(tap(posted("Odd")))
        assertNull(tap(posted("No link")))

        // Two payloads that don't parse: each its own push, neither replacing the other.
        deliverData("5", "Bad payload 1", "{oops")
        deliverData("6", "Bad payload 2", "{oops")
        assertTrue(titles.containsAll(listOf("Bad payload 1", "Bad payload 2")))

        // A cloned app's push goes through the launch path: its clone is locked, so the PIN page asks first.
        forgetLockCache()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("user_info", 0).edit().putInt("local_vip_status", 1).commit()
        app.makeClone("com.test.alpha", "Alpha")
        LockAppManager.lockApp(app, DownloadManager.getInstance(app).queryAppInfo(0, "com.test.alpha")!!)
        deliver("7", 3, "Open Alpha", "click_pkg" to "com.test.alpha", "uid" to 0)
        val started = listOfNotNull(tap(posted("Open Alpha"))).toMutableList()
        waitFor { started += app.startedIntents(); started.any { it.component?.className == LockActivity::class.java.name } }
        assertEquals("com.test.alpha", started.first { it.component?.className == LockActivity::class.java.name }.getStringExtra("packageName"))
        assertTrue(started.none { it.component?.packageName == "com.test.alpha" })
        forgetLockCache()

        // A candidate app's push clones it.
        app.installApp("com.test.beta", "Beta")
        deliver("8", 6, "Try Beta", "click_pkg" to "com.test.beta")
        tap(posted("Try Beta"))
        waitFor { DownloadManager.getInstance(app).queryAppInfo(0, "com.test.beta") != null }
    }
}
