package com.brabezo.home.grid

import android.widget.ListView
import android.widget.TextView
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockAppActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = forgetLockCache()

    @After
    fun tearDown() = forgetLockCache()

    private fun stored() = app.getSharedPreferences("lock_app", 0).getString("lock_app_package", "")

    @Test
    fun theSwitchLocksAndUnlocksACloneAndIsKept() {
        app.makeClone("com.test.alpha", "Alpha")
        app.makeClone("com.test.beta", "Beta")
        val screen = Robolectric.buildActivity(LockAppActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.app_listview_app)
        waitFor { list.adapter?.count == 2 }
        fun row(name: String) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.tv_app_name).text == name }
        row("Beta").performClick()
        assertEquals("com.test.beta_0", stored())
        // the locked clone is listed first, under the locked header
        assertEquals("Beta", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.tv_app_name).text)
        row("Beta").performClick()
        assertEquals("", stored())
    }
}
