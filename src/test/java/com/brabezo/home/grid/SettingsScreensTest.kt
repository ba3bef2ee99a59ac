package com.brabezo.home.grid

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.manage.TestClones
import appserver.AppServer
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.CollectLogsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The jobs of the screens the settings rows open. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        DataStore.init(app)
    }

    /** Collect logs: turn on, then turn off and upload; the server receives the log. */
    @Test
    fun collectedLogsReachTheServer() {
        val server = AppServer().apply { start(0) }
        System.setProperty("app.server.url", server.url())
        try {
            val screen = Robolectric.buildActivity(CollectLogsActivity::class.java).setup().get()
            val action = screen.findViewById<android.widget.TextView>(R.id.tv_action)
            action.performClick()
            assertEquals(app.getString(R.string.collect_logs_off_and_upload), action.text.toString())
            action.performClick()
            assertEquals(app.getString(R.string.collect_logs_turn_on), action.text.toString())
            val deadline = System.currentTimeMillis() + 20_000
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
            assertEquals(app.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast())
            assertTrue(server.uploads.single().startsWith("/debug.php"))
        } finally {
            System.clearProperty("app.server.url")
            server.stop()
        }
    }

    /** Memory clean-up lists the running clones and stops them. */
    @Test
    fun taskManagerStopsRunningClones() {
        TestClones.reset()
        TestClones.add(app, "com.example.chat", "Chat")
        TestClones.add(app, "com.example.idle", "Idle")
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = "com.example.chat"
            pkgList = arrayOf("com.example.chat")
        }))
        val screen = Robolectric.buildActivity(TaskManagerActivity::class.java).setup().get()
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_tasks)
        assertEquals(1, list.adapter!!.itemCount)
        screen.findViewById<View>(R.id.tv_finish).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_empty).visibility)
    }

    /** Feedback needs a description; sent with a picked photo, it goes to the user's chosen app with the reply address. */
    @Test
    fun feedbackIsSent() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals(app.getString(R.string.feedback_prompt), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.et_content).setText("It crashes")
        screen.findViewById<EditText>(R.id.et_address).setText("me@mail.example")
        screen.findViewById<View>(R.id.tv_attach).performClick()
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(R.id.menu_item_media).performClick()
        assertFalse(menu.isShowing)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        screen.findViewById<View>(R.id.tv_submit).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("It crashes\n\nme@mail.example", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(photo), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(screen.isFinishing)
    }
}
