package com.galtenor.kxqp.ui

import android.app.Application
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.manage.TestClones
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.NotificationCloseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationCenterActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        DataStore.init(app)
        TestClones.reset()
    }

    private fun open(): NotificationCenterActivity = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup().get()

    private fun row(activity: NotificationCenterActivity, name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.app_listview_app)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_app_name).text.toString().trim() == name }
    }

    /** A clone's notifications: off after confirming (not when cancelled), on again at once; the second user's clone is listed as "Name 2". */
    @Test
    fun cloneNotificationsSwitchOffAndOn() {
        TestClones.add(app, "com.example.chat", "Chat")
        TestClones.add(app, "com.example.chat", "Chat", uid = 1)
        val activity = open()
        val chat = row(activity, "Chat")
        row(activity, "Chat 2")
        val switch = chat.findViewById<Switch>(R.id.switch_btn)
        assertTrue(switch.isChecked)

        chat.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_left).performClick()
        assertTrue(switch.isChecked)
        assertFalse(NotificationCloseHelper.isNotificationClosed(0, "com.example.chat"))

        chat.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right).performClick()
        assertFalse(switch.isChecked)
        assertTrue(NotificationCloseHelper.isNotificationClosed(0, "com.example.chat"))
        assertFalse(NotificationCloseHelper.isNotificationClosed(1, "com.example.chat"))

        val dialogs = ShadowDialog.getShownDialogs().size
        chat.performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(switch.isChecked)
        assertFalse(NotificationCloseHelper.isNotificationClosed(0, "com.example.chat"))
    }

    /** With no clones the empty state shows. */
    @Test
    fun emptyStateWithoutClones() {
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.add_no_app_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.app_listview_app).visibility)
    }
}
