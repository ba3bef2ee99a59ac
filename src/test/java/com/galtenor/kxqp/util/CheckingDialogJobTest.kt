package com.galtenor.kxqp.util

import android.app.Activity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CheckingDialogJobTest {
    @Test
    fun backOnTheCheckingDialogMarksTheUserCancelAndFailsOnce() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val userCancel = Ref.BooleanRef()
        var failures = 0
        checkingDialogJob(activity, userCancel) { failures++ }
        val dialog = AssetPacksUtil.checkingDialog!!
        assertTrue(dialog.isShowing)

        dialog.cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(userCancel.element)
        assertEquals(1, failures)
        assertNull(AssetPacksUtil.checkingDialog)
    }
}
