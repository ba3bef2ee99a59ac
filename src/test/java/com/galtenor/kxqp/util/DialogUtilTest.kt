package com.galtenor.kxqp.util

import android.app.Application
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogUtilTest {
    @Test
    fun clickWithinIntervalOfLastAcceptedClickIsFast() {
        assertFalse(DialogUtil.isFastClick())
        assertTrue(DialogUtil.isFastClick())
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        // Within 1000 ms of the accepted click, but not within the default 500 ms.
        assertTrue(DialogUtil.isFastClick(1000))
        assertFalse(DialogUtil.isFastClick())
        assertTrue(DialogUtil.isFastClick())
    }
}
