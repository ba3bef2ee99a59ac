package com.galtenor.kxqp.util

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.galtenor.kxqp.top.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProgressDialogManagerTest {
    @Test
    fun barTicksEachSecondShortOfFullAndCompleteClosesTheDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = ProgressDialogManager.getInstance()
        manager.showProgress(activity, "Copying")
        val dialog = ShadowDialog.getLatestDialog()
        val bar = dialog.findViewById<ProgressBar>(R.id.as_progress)
        assertTrue(dialog.isShowing)
        assertEquals("Copying", dialog.findViewById<TextView>(R.id.tv_content).text)

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(3, bar.progress)
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS)
        assertEquals(bar.max - 1, bar.progress)

        manager.completeProgress()
        assertEquals(bar.max, bar.progress)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aSecondShowClosesTheFirstDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = ProgressDialogManager.getInstance()
        manager.showProgress(activity, "Copying")
        val first = ShadowDialog.getLatestDialog()
        manager.showProgress(activity, "Copying")
        manager.completeProgress()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertFalse(first.isShowing)
    }
}
