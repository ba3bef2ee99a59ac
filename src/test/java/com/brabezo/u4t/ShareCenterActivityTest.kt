package com.brabezo.u4t

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.manage.TestClones
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareCenterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")

    @Before
    fun setUp() {
        DataStore.init(app)
        TestClones.reset()
    }

    /** A share into the app offers the clones that take it; tapping one hands the share to that clone. */
    @Test
    fun shareGoesToTheChosenClone() {
        TestClones.add(app, "com.example.chat", "Chat", shareFilter = IntentFilter(Intent.ACTION_SEND, "text/plain"))
        TestClones.add(app, "com.example.game", "Game")
        val activity = Robolectric.buildActivity(ShareCenterActivity::class.java, shared).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.gv_share_center)
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        grid.layout(0, 0, 1080, 1920)
        assertEquals(1, grid.adapter!!.itemCount)
        val item = grid.getChildAt(0)
        assertEquals("Chat", item.findViewById<TextView>(R.id.share_item_app_name).text.toString())

        item.findViewById<View>(R.id.share_root).performClick()
        assertTrue(activity.isFinishing)
        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals("com.example.chat.ShareActivity", started?.component?.className)
        assertEquals("hello", started?.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** No clone takes the share: the app says so and closes. */
    @Test
    fun noTargetsSaysSoAndCloses() {
        TestClones.add(app, "com.example.game", "Game")
        val activity = Robolectric.buildActivity(ShareCenterActivity::class.java, shared).setup().get()
        assertEquals(app.getString(R.string.no_share_apps), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
