package com.galtenor.kxqp.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FirstLaunchStatsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flags = context.getSharedPreferences("statistic_flag", Context.MODE_PRIVATE)

    /** A new process reads the flags from the preferences again. */
    private fun newProcess() {
        FirstLaunchStats.firstInTimeFlag = null
        FirstLaunchStats.firstAddFlag = null
    }

    @Test
    fun firstAddStartTimeIsWrittenOnlyAfterAFirstEntryAndUntilCleared() {
        newProcess()
        FirstLaunchStats.recordAddStartTime(context)
        assertEquals(0L, flags.getLong("first_add_start_time", 0L))

        newProcess()
        FirstLaunchStats.recordFirstIn(context)
        assertTrue(FirstLaunchStats.isFirstAdd(context))
        FirstLaunchStats.recordAddStartTime(context)
        // StartStatisticUtil reads the first launch's start under this file and key.
        assertNotEquals(0L, flags.getLong("first_add_start_time", 0L))

        FirstLaunchStats.clearFirstAdd(context)
        newProcess()
        assertFalse(FirstLaunchStats.isFirstAdd(context))
    }
}
