package com.galtenor.kxqp.swipe

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The guide pages: they page on by themselves, the last one offers "explore", which opens the first-start list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavActivity2Test {
    private val app = RuntimeEnvironment.getApplication()

    /** Lets the pager's scroll run to its end, as frames would. */
    private fun settle(a: NavActivity2) {
        val root = a.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(1))
        repeat(5) {
            root.draw(canvas)
            shadowOf(a.mainLooper).idleFor(Duration.ofMillis(200))
        }
    }

    @Test
    fun pagesAdvanceAndExploreOpensTheFirstStartList() {
        val controller = Robolectric.buildActivity(NavActivity2::class.java).setup()
        val a = controller.get()
        controller.windowFocusChanged(true)
        assertEquals(0, a.viewPager.currentItem)

        settle(a)
        assertEquals(1, a.viewPager.currentItem)
        // focus regained: the animations are built once, nothing is scheduled again
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertFalse(a.handler.hasMessages(0))

        a.viewPager.setCurrentItem(2, true)
        settle(a)
        assertEquals(View.VISIBLE, a.exploreButton.visibility)
        // the second page's background has slid out to the left with the pages
        assertEquals(-a.viewPager.width.toFloat(), a.bg2View.translationX)

        a.exploreButton.performClick()
        assertEquals("com.galtenor.kxqp.ui.FirstStartActivity", shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(app.getSharedPreferences("hello", Context.MODE_PRIVATE).getBoolean("nav", false))
        assertTrue(a.isFinishing)
    }

    /** Opened again once the guide was seen: only the layout is set, and focus builds nothing. */
    @Test
    fun reopenedAfterTheGuideWasSeenItDoesNotCrash() {
        app.getSharedPreferences("hello", Context.MODE_PRIVATE).edit().putBoolean("nav", true).commit()
        val controller = Robolectric.buildActivity(NavActivity2::class.java).setup()
        controller.windowFocusChanged(true)
        assertFalse(controller.get().animationsStarted)
    }
}
