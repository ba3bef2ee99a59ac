package com.brabezo.home.grid

import android.content.Intent
import android.os.Looper
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("lock_app", 0)

    private fun open(intent: Intent = Intent(app, LockActivity::class.java)): LockActivity =
        Robolectric.buildActivity(LockActivity::class.java, intent).setup().get()

    /** Taps the keys of [pin] on the pad (position 10 is 0), then lets the pad's animations end. */
    private fun LockActivity.type(pin: String) {
        val pad = findViewById<GridView>(R.id.gridview_num)
        for (c in pin) pad.performItemClick(null, if (c == '0') 10 else c - '1', 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun LockActivity.hint() = findViewById<TextView>(R.id.textview_hint).text.toString()

    @Test
    fun firstUseSetsThePinEnteredTwiceAndAMismatchStartsOver() {
        val lock = open()
        assertEquals(app.getString(R.string.setting_pwd), lock.hint())
        lock.type("1234")
        assertEquals(app.getString(R.string.setting_pwd_two), lock.hint())
        lock.type("5678")
        assertEquals(app.getString(R.string.setting_error), lock.hint())
        assertNull(prefs.getString("lock_password", null))
        // after the mismatch the first entry is asked for again
        lock.type("2468")
        assertEquals(app.getString(R.string.setting_pwd_two), lock.hint())
        lock.type("2468")
        assertEquals("2468", prefs.getString("lock_password", null))
        assertTrue(lock.isFinishing)
    }

    @Test
    fun wrongPinIsClearedAndTheRightOneLaunchesTheLockedClone() {
        prefs.edit().putString("lock_password", "1234").commit()
        app.makeClone("com.test.alpha", "Alpha")
        val lock = open(Intent(app, LockActivity::class.java).putExtra("path", "/data/app/alpha.apk")
            .putExtra("packageName", "com.test.alpha").putExtra("uid", 0))
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "da_lock_password {is_set_password=yes}" })
        lock.type("0000")
        val dots = lock.findViewById<LinearLayout>(R.id.point_layout)
        assertTrue((0 until 4).none { dots.getChildAt(it).isEnabled })
        assertFalse(lock.isFinishing)
        assertTrue(app.startedIntents().isEmpty())
        lock.type("1234")
        val started = ArrayList<Intent>()
        waitFor { started += app.startedIntents(); started.any { it.component?.packageName == "com.test.alpha" } }
    }
}
