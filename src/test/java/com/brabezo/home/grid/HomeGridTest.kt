package com.brabezo.home.grid

import com.galtenor.kxqp.platforms.setOnline
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.manage.AppEntry
import app.spconfig.SpConfigRepository
import appserver.AppServer
import com.app.client.helper.account.AccountManager
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.platforms.AddGameActivity
import com.galtenor.kxqp.platforms.AddPriGameActivity
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.MaRewardActivity
import com.galtenor.kxqp.ui.NewPayActivity
import com.galtenor.kxqp.ui.NotificationCenterActivity
import com.galtenor.kxqp.ui.OneTapCloneActivity
import com.galtenor.kxqp.ui.PriActivity
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.RewardUtil
import com.galtenor.kxqp.util.StartupHotAppListUtil
import com.galtenor.kxqp.util.GradeDialogManager
import download.DownloadManager
import org.junit.After
import org.junit.Before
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.shadows.ShadowDialog
import prefs.SharedPrefsUtil
import app.analytics.AppLauncher as CloneEngine

@RunWith(RobolectricTestRunner::class)
class HomeGridTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun allowNotifications() {
        // the home asks for the notification permission on resume; allowed, it starts no page of its own
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun leaveDeleteMode() {
        // process-wide state of the home grid
        DataStore.deleteState().value = false
        AppGridAdapter.recommendList.clear()
        // RewardUtil keeps the config it read for the process
        ReflectionHelpers.setStaticField(RewardUtil::class.java, "mRewardRuleInfo", null)
        GradeDialogManager.gradeValue = -1
    }

    /** The classes of the activities started since the last call (the home may start others too). */
    private fun started(): List<String?> = app.startedIntents().map { it.component?.className }

    @Test
    fun homeOpensWithTheGrid() {
        val home = app.launchHome()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainactivity) is HomeFragment)
    }

    @Test
    fun gridShowsTheClonesMadeThroughTheEngine() {
        app.makeClone("com.test.alpha", "Alpha")
        app.makeClone("com.test.beta", "Beta")
        val grid = app.launchHome().grid()
        assertNotNull(grid.tile("Alpha"))
        assertNotNull(grid.tile("Beta"))
    }

    @Test
    fun addEntryOpensTheAddScreen() {
        val home = app.launchHome()
        started()
        home.grid().tile(home.getString(R.string.add))!!.performClick()
        assertEquals(listOf(AddGameActivity::class.java.name), started())
    }

    @Test
    fun topBarOpensTheAppLockListNotificationsAndSettings() {
        val home = app.launchHome()
        started()
        home.findViewById<View>(R.id.tv_lock_apps).performClick()
        home.findViewById<View>(R.id.tv_notification_center).performClick()
        home.findViewById<View>(R.id.tv_setting).performClick()
        assertEquals(setOf(LockAppActivity::class.java.name, NotificationCenterActivity::class.java.name, MoreSettingActivity::class.java.name),
            started().toSet())
    }

    @Test
    fun privateSpaceEntryOffersVipToNonVipUsers() {
        val home = app.launchHome()
        started()
        home.grid().tile(home.getString(R.string.priv_sz))!!.performClick()
        assertEquals(listOf(NewPayActivity::class.java.name), started())
    }

    @Test
    fun cloneMovedIntoThePrivateSpaceShowsOnlyThere() {
        app.makeClone("com.test.secret", "Secret")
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
        assertNull(app.launchHome().grid().tile("Secret"))
    }

    @Test
    fun tappingACloneTheEngineLostOffersToRemoveIt() {
        app.makeClone("com.test.gone", "Gone")
        CloneEngine.getInstance().uninstallApp(app, "com.test.gone", 0, 0)
        val home = app.launchHome()
        home.grid().tile("Gone")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.grid().tile("Gone"))
        assertTrue(DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).isEmpty())
        // nothing was launched
        assertTrue(app.startedIntents().none { it.component?.packageName == "com.test.gone" })
    }

    @Test
    fun deleteModeRemovesRecommendationsAndBackLeavesIt() {
        val home = app.launchHome()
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

    @Test
    fun rewardTileOpensTheRewardPageWithTheServersCounts() {
        // the reward config pulled from the replacement server, as the start does once privacy is agreed
        val server = AppServer().start(0)
        System.setProperty("app.server.url", server.url())
        RewardUtil.pullConfig(app)
        waitFor { RewardUtil.isRewardAvailable(app, 1) }
        app.setOnline(true)
        val home = app.launchHome()
        started()
        // the tile ignores a tap within half a second of the last one (made by any earlier test)
        DialogUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        home.grid().tile("Free VIP")!!.performClick()
        val opened = shadowOf(app).peekNextStartedActivity()
        assertEquals(listOf(MaRewardActivity::class.java.name), started())
        SpConfigRepository.saveGmailAccount(app, "user@mail.example", "User")
        AccountManager.resetCache(app)
        val left = Robolectric.buildActivity(MaRewardActivity::class.java, opened).setup().get().findViewById<TextView>(R.id.tv_left_times)
        waitFor { left.text.isNotEmpty() }
        assertTrue(left.text.contains("${server.dailyVideoLimit}")) // the server's count of videos left today
        app.setOnline(false)
        System.clearProperty("app.server.url")
        server.stop()
    }

    @Test
    fun guideShowsOnceOverTheSuggestedAppsWhichLeadIntoDeleteMode() {
        // a fresh install in the guide's test group with a hot app, none cloned yet
        DataStore.abGroups.value = setOf("fp2")
        DataStore.privacyAgreed.value = true // agreed on an earlier start: no privacy dialog over the home
        app.installApp("com.facebook.katana", "Facebook")
        // the hot-app matching runs once per process: this start runs it afresh
        StartupHotAppListUtil::class.java.declaredFields.filter { it.type == AtomicBoolean::class.java }
            .forEach { it.isAccessible = true; (it.get(StartupHotAppListUtil) as AtomicBoolean).set(false) }
        // and no one-tap page is left open by an earlier test
        ReflectionHelpers.setStaticField(OneTapCloneActivity::class.java, "isOneTapActive", false)
        val home = app.launchHome()
        val guide = home.findViewById<View>(R.id.rl_guide)
        home.grid()
        home.onWindowFocusChanged(true)
        waitFor { home.grid(); guide.visibility == View.VISIBLE }
        assertTrue(guide.findViewById<TextView>(R.id.tv_guide_content).text.contains("Facebook"))

        // a touch on the suggested app retires the guide for good
        val tile = home.grid().tile("Facebook")!!
        val at = IntArray(2).also(tile::getLocationOnScreen)
        val now = SystemClock.uptimeMillis()
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f, 0))
        assertEquals(View.GONE, guide.visibility)
        home.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, guide.visibility)

        tile.performLongClick()
        assertTrue(DataStore.deleteState().value)
    }

    /** Back on the home after a grid launch, five days after the first start: the rating dialog shows once; closed, it waits. */
    @Test
    fun backHomeAfterALaunchTheRatingDialogShowsOnce() {
        DataStore.cacheEntry().set(System.currentTimeMillis() - 6 * 86_400_000L)
        app.makeClone("com.test.alpha", "Alpha")
        app.launchHome().grid().tile("Alpha")!!.performClick()
        waitFor { SharedPrefsUtil.getInt(app, "grade_config", "launch_source", 0) == 1 }
        app.launchHome()
        // the launch's own animation dialog may show too
        val ratings = { ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.iv_star1) != null } }
        val dialog = ratings().single()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(SharedPrefsUtil.getBoolean(app, "grade_config", "grade_end", false))
        app.launchHome()
        assertEquals(listOf(dialog), ratings())
    }
}
