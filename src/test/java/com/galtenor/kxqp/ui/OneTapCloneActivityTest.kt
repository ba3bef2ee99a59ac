package com.galtenor.kxqp.ui

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppLauncher
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.StartupHotAppListUtil
import download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OneTapCloneActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // installed hot-list apps, in hot-list order
    private val hot = listOf("com.facebook.katana", "com.instagram.android", "org.telegram.messenger", "com.twitter.android")

    @Before
    fun setUp() {
        DataStore.init(app)
        // the matcher is once per process; each test starts it afresh
        StartupHotAppListUtil::class.java.declaredFields.filter { it.type == AtomicBoolean::class.java }
            .forEach { it.isAccessible = true; (it.get(StartupHotAppListUtil) as AtomicBoolean).set(false) }
        DataStore.abGroups.value = setOf("fp1")
        hot.forEach {
            app.installApp(it, it.substringAfter('.'))
            AppLauncher.getInstance().uninstallApp(app, it, 0, 0) // not cloned yet
        }
        app.installApp("com.test.notHot", "Not hot")
        // the home's start begins the matching; the offer comes once the home is in front
        StartupHotAppListUtil.initialize(app)
        waitFor { StartupHotAppListUtil.getOneTapSnapshot()?.matchComplete == true }
    }

    // the home screen the offer is made from
    private val home by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun openOffer(): OneTapCloneActivity {
        OneTapCloneActivity.maybeShowOneTap(home)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(OneTapCloneActivity::class.java.name, started.component!!.className)
        val page = Robolectric.buildActivity(OneTapCloneActivity::class.java, started).setup().get()
        // the page's buttons ignore a tap within a second of the last one (made by any earlier test)
        DialogUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        return page
    }

    private fun RecyclerView.tile(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1600)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun listed() = DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).map { it.packageName }

    @Test
    fun clonesTheChosenRecommendedApps() {
        val page = openOffer()
        val grid = page.findViewById<RecyclerView>(R.id.rvApps)
        // three preselected hot apps and the "more" tile; more shows the fourth
        assertEquals(4, grid.adapter!!.itemCount)
        grid.tile(3).performClick()
        assertEquals(4, grid.adapter!!.itemCount)
        grid.tile(3).performClick() // select the fourth
        grid.tile(1).performClick() // unselect the second
        assertEquals("twitter.android", grid.tile(3).findViewById<TextView>(R.id.one_tap_item_name).text.toString())

        page.findViewById<View>(R.id.tvClone).performClick()
        assertTrue(page.isFinishing)
        assertTrue(listed().containsAll(listOf(hot[0], hot[2], hot[3])))
        assertFalse(hot[1] in listed())
        // each chosen app is cloned by the engine
        waitFor { listOf(hot[0], hot[2], hot[3]).all { AppLauncher.getInstance().isInstalled(it, 0) } }
        assertFalse(OneTapCloneActivity.isOneTapActive)
        // once per install
        OneTapCloneActivity.maybeShowOneTap(home)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun withNothingChosenCloneDoesNothing() {
        val page = openOffer()
        val grid = page.findViewById<RecyclerView>(R.id.rvApps)
        val before = listed()
        (0..2).forEach { grid.tile(it).performClick() } // unselect the preselected three
        val clone = page.findViewById<View>(R.id.tvClone)
        assertFalse(clone.isEnabled)
        clone.performClick()
        assertFalse(page.isFinishing)
        assertEquals(before, listed())
    }

    @Test
    fun skipClonesNothing() {
        val page = openOffer()
        val before = listed()
        page.findViewById<View>(R.id.tvSkip).performClick()
        assertTrue(page.isFinishing)
        assertEquals(before, listed())
        assertFalse(hot.any { AppLauncher.getInstance().isInstalled(it, 0) })
    }
}
