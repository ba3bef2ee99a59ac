package com.brabezo.home.grid

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeGridTest {
    /** The launcher entry as Android starts it (an activity-alias resolves to its target). */
    private fun launchHome(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val info = app.packageManager.getActivityInfo(intent.component!!, PackageManager.GET_META_DATA)
        val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun homeOpensWithTheGrid() {
        val home = launchHome()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainactivity) is HomeFragment)
    }
}
