package com.galtenor.kxqp.util

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import appserver.AppServer
import channel.ChannelInfo
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.SharedPrefsUtil

/** The app's update check against the replacement server; Play's stand-in reports no in-app update. */
@RunWith(RobolectricTestRunner::class)
class UpdateUtilTest {
    private val server = AppServer()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server.start(0)
        System.setProperty("app.server.url", server.url())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    private fun hasRecord(key: String) = SharedPrefsUtil.getLong(activity, "app_update_config", key, 0L) != 0L

    /** Runs the main looper until [done] holds (the server call waits 2 s before it goes out). */
    private fun waitUntil(done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun upToDateShowsNothingAndClearsTheRecords() {
        // a record left by an earlier launch, and the server knows no newer version than this one (vc 528)
        SharedPrefsUtil.putLong(activity, "app_update_config", "force_version_code", 1L)
        server.latestVersionCode = 528

        UpdateUtil.current.checkToShowUpdateDialogAndRequest(activity)

        waitUntil { !hasRecord("force_version_code") }
        assertFalse(hasRecord("update_version_code"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun forcedUpdateCannotBeClosedAndExitLeavesTheHomeScreen() {
        server.latestVersionCode = 600
        server.minVersionCode = 600

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val exitText = activity.getString(R.string.update_dialog_exit)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_left)?.text?.toString() == exitText }
        assertTrue(hasRecord("force_version_code") && hasRecord("update_version_code"))
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_checkbox).visibility)
        val exit = dialog.findViewById<TextView>(R.id.tv_left)

        exit.performClick()
        assertTrue(activity.isFinishing)
    }

    /** A forced update is shown also where the user chose not to be reminded of this version. */
    @Test
    fun forcedUpdateShowsDespiteNotRemind() {
        SharedPrefsUtil.putLong(activity, "app_update_config", "not_remind_version_code", ChannelInfo.parseVersionCode(DataStore.getAppVersion()).toLong())
        server.latestVersionCode = 600
        server.minVersionCode = 600

        UpdateUtil.current.checkToShowUpdateDialogAndRequest(activity)

        val exitText = activity.getString(R.string.update_dialog_exit)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_left)?.text?.toString() == exitText }
    }
}
