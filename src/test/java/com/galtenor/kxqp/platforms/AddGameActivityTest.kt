package com.galtenor.kxqp.platforms

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppLauncher
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.view.IndexView
import com.galtenor.kxqp.util.AddDataBuildUtil
import download.DownloadManager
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddGameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    @Before
    fun setUp() {
        DataStore.init(app)
        // as at the app's start: the add list follows the installs through its package receiver
        AddDataBuildUtil.refreshCacheIfNeeded(app)
        for (c in letters) app.installApp("com.test.add.${c.lowercaseChar()}", "$c app")
    }

    private fun RecyclerView.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1600)
    }

    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.add_game_item_name).text.toString() }

    @Test
    fun listsInstalledAppsJumpsToALetterAndClonesThePickedApp() {
        val activity = Robolectric.buildActivity(AddGameActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.add_game_rv)
        waitFor { rv.adapter != null && rv.adapter!!.itemCount >= letters.length }
        rv.layOut()
        assertTrue(rv.names().containsAll(listOf("A app", "B app", "C app")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_game_no_apk_layout).visibility)

        // touching "F" on the side index (28 entries: Hot, A..Z, #) brings the F group to the top
        val index = activity.findViewById<IndexView>(R.id.index_view)
        index.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2800, View.MeasureSpec.EXACTLY))
        val now = SystemClock.uptimeMillis()
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30f, 6 * 100f + 50f, 0))
        assertEquals("F", activity.findViewById<TextView>(R.id.tv_letter).text.toString())
        rv.layOut()
        val first = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertEquals("F app", rv.findViewHolderForAdapterPosition(first)!!.itemView.findViewById<TextView>(R.id.add_game_item_name).text.toString())
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30f, 650f, 0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_letter).visibility)

        // picking "F app" clones it in the engine and lists it for the home grid
        rv.findViewHolderForAdapterPosition(first)!!.itemView.performClick()
        waitFor { AppLauncher.getInstance().isInstalled("com.test.add.f", 0) }
        waitFor { DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).any { it.packageName == "com.test.add.f" } }
        assertTrue(activity.isFinishing)
        assertFalse(AppLauncher.getInstance().isInstalled("com.test.add.g", 0))
    }
}
