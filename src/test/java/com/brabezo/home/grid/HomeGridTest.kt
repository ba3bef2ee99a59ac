package com.brabezo.home.grid

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.VersionManager
import app.manage.AppEntry
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.platforms.AddGameActivity
import com.galtenor.kxqp.platforms.AddPriGameActivity
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.NewPayActivity
import com.galtenor.kxqp.ui.PriActivity
import download.DownloadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import app.analytics.AppLauncher as CloneEngine

@RunWith(RobolectricTestRunner::class)
class HomeGridTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun leaveDeleteMode() {
        // process-wide state of the home grid
        DataStore.deleteState().value = false
        AppGridAdapter.recommendList.clear()
    }

    /** The launcher entry as Android starts it (an activity-alias resolves to its target). */
    private fun launchHome(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val info = app.packageManager.getActivityInfo(intent.component!!, PackageManager.GET_META_DATA)
        val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** A clone made the way the app makes one: the engine installs it, the app list records it. */
    private fun makeClone(pkg: String, label: String) {
        app.installApp(pkg, label)
        assertTrue(CloneEngine.getInstance().install(app, 0, pkg, null, false, false, false, false))
        VersionManager.getInstance().init(app).buildAppInfo(pkg, 0, false, "")
    }

    private fun MainActivity.grid(): RecyclerView = findViewById<RecyclerView>(R.id.rv_apps).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun RecyclerView.tile(name: String): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.item_app_name)?.text?.toString() == name }

    /** The classes of the activities started since the last call (the home may start others too). */
    private fun started(): List<String?> = startedIntents().map { it.component?.className }

    private fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun homeOpensWithTheGrid() {
        val home = launchHome()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainactivity) is HomeFragment)
    }

    @Test
    fun gridShowsTheClonesMadeThroughTheEngine() {
        makeClone("com.test.alpha", "Alpha")
        makeClone("com.test.beta", "Beta")
        val grid = launchHome().grid()
        assertNotNull(grid.tile("Alpha"))
        assertNotNull(grid.tile("Beta"))
    }

    @Test
    fun addEntryOpensTheAddScreen() {
        val home = launchHome()
        started()
        home.grid().tile(home.getString(R.string.add))!!.performClick()
        assertEquals(listOf(AddGameActivity::class.java.name), started())
    }

    @Test
    fun privateSpaceEntryOffersVipToNonVipUsers() {
        val home = launchHome()
        started()
        home.grid().tile(home.getString(R.string.priv_sz))!!.performClick()
        assertEquals(listOf(NewPayActivity::class.java.name), started())
    }

    @Test
    fun cloneMovedIntoThePrivateSpaceShowsOnlyThere() {
        makeClone("com.test.secret", "Secret")
        val picker = Robolectric.buildActivity(AddPriGameActivity::class.java).setup().get()
        val list = picker.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(list, 0, 0)
        assertTrue(picker.isFinishing)
        val space = Robolectric.buildActivity(PriActivity::class.java).setup().get()
        val privateGrid = (space.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        assertNotNull(privateGrid.tile("Secret"))
        assertNull(launchHome().grid().tile("Secret"))
    }

    @Test
    fun tapHandsTheCloneToTheLauncherWhichRunsIt() {
        makeClone("com.test.gamma", "Gamma")
        launchHome().grid().tile("Gamma")!!.performClick()
        // the launch chain runs on the app's pools and ends in the engine starting the app
        val runs = ArrayList<String?>()
        waitFor { runs += startedIntents().map { it.component?.packageName }; "com.test.gamma" in runs }
    }

    @Test
    fun confirmedDeleteRemovesTheCloneFromGridListAndEngine() {
        makeClone("com.test.delta", "Delta")
        makeClone("com.test.omega", "Omega")
        val home = launchHome()
        val adapter = home.grid().adapter as AppGridAdapter
        // the long-press menu's delete entry hands the clone to the adapter
        adapter.onAppSelected(adapter.getAppList().first { it.packageName == "com.test.delta" })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_sure).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.grid().tile("Delta"))
        assertNotNull(home.grid().tile("Omega"))
        assertFalse(CloneEngine.getInstance().isInstalled("com.test.delta", 0))
        assertEquals(listOf("com.test.omega"), DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).map { it.packageName })
        // the deleted packages are kept as a history
        assertEquals("com.test.delta", app.getSharedPreferences("deleRomm", 0).getString("delepak", ""))
    }

    @Test
    fun deleteModeRemovesRecommendationsAndBackLeavesIt() {
        val home = launchHome()
        // the recommended list as its loader publishes it
        AppGridAdapter.replaceAll(listOf(AppEntry(packageName = "com.test.rec", appName = "Rec", iconSavePath = "")))
        home.grid().adapter!!.notifyDataSetChanged()
        home.grid().tile("Rec")!!.performLongClick()
        assertTrue(DataStore.deleteState().value)
        // in delete mode a tap takes the entry off the grid instead of cloning it
        home.grid().tile("Rec")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.grid().tile("Rec"))
        home.onBackPressedDispatcher.onBackPressed()
        assertFalse(DataStore.deleteState().value)
        assertFalse(home.isFinishing)
    }
}
