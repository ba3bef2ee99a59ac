package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.brabezo.home.grid.FeedbackActivity
import com.galtenor.kxqp.ads.view.NativeBanner
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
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
import prefs.SharedPrefsUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GradeDialogHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        DataStore.init(app)
        GradeDialogManager.gradeValue = -1
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun forgetGrade() {
        // the grade is kept for the process
        GradeDialogManager.gradeValue = -1
    }

    private fun ask() = GradeDialogHelper.shouldShowGradeDialog(activity)
    private fun grade(key: String) = SharedPrefsUtil.getLong(app, "grade_config", key, 0L)
    private fun ended() = SharedPrefsUtil.getBoolean(app, "grade_config", "grade_end", false)

    /** No trigger, no dialog; after a share it shows; closing waits 14 days, then the re-shown dialog's close ends prompting. */
    @Test
    fun shownAfterATriggerThenAgainAfter14Days() {
        assertFalse(ask())
        NativeBanner.shareApp(activity)
        assertTrue(ask())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.iv_star5).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_grade).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_feedback).visibility)
        dialog.findViewById<View>(R.id.iv_star2).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_feedback).visibility)
        dialog.findViewById<View>(R.id.iv_close).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(ended())
        assertTrue(grade("dialog_cancel_time") > 0)
        assertFalse(ask())

        SharedPrefsUtil.putLong(app, "grade_config", "dialog_cancel_time", System.currentTimeMillis() - 15 * 86_400_000L)
        assertTrue(ask())
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.iv_close).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ended())
        assertFalse(ask())
    }

    /** Launches count only five days after the day of the first start, which later starts keep. */
    @Test
    fun launchesCountFiveDaysAfterTheFirstStart() {
        GradeDialogManager.processGrade(app, 1)
        assertFalse(ask())
        DataStore.cacheEntry().set(System.currentTimeMillis() - 6 * 86_400_000L)
        DataStore.init(app)
        DataStore.cacheEntry().refresh()
        GradeDialogManager.processGrade(app, 2)
        assertTrue(ask())
    }

    /** Fewer than five stars offer feedback: it opens one feedback form and ends prompting. */
    @Test
    fun feedbackOpensTheFormAndEndsPrompting() {
        GradeDialogManager.processGrade(app, 4)
        assertTrue(ask())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.iv_star3).performClick()
        dialog.findViewById<View>(R.id.tv_feedback).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNull(shadowOf(activity).nextStartedActivity) // one form
        assertTrue(ended())
        assertFalse(ask())
    }

    /** The switch off (chargelockSwitcher/gradeDialog = 0) ends prompting for good. */
    @Test
    fun switchedOffNeverAsks() {
        GradeDialogManager.processGrade(app, 3)
        app.getSharedPreferences("chargelockSwitcher", Context.MODE_PRIVATE).edit().putInt("gradeDialog", 0).commit()
        assertFalse(ask())
        assertTrue(ended())
    }

    /** The grade a former run stored stays when this run records another one. */
    @Test
    fun aStoredGradeIsKeptAfterARestart() {
        GradeDialogManager.processGrade(app, 3)
        GradeDialogManager.gradeValue = -1 // a new process
        GradeDialogManager.processGrade(app, 4)
        assertEquals(3, SharedPrefsUtil.getInteger(app, "grade_config", "show_dialog_path", 0))
    }
}
