package com.galtenor.kxqp.util

import android.app.Application
import app.analytics.AppLauncher
import app.manage.TestClones
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocaleUpdateHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestClones.reset()
        TestClones.add(app, "com.android.chrome", "Chrome")
        TestClones.add(app, "com.example.chat", "Chat")
    }

    private fun locale(pkg: String) = AppLauncher.getInstance().getSetting(0, pkg, "locale")

    /** With the system in Chinese (China), the Chrome clone starts in US English; other clones keep theirs. */
    @Test
    @Config(qualifiers = "zh-rCN")
    fun chromeCloneStartsInUsEnglishUnderChineseChina() {
        LocaleUpdateHelper.updateChromeLocale(0, "com.android.chrome")
        LocaleUpdateHelper.updateChromeLocale(0, "com.example.chat")
        assertEquals("en_US", locale("com.android.chrome"))
        assertNull(locale("com.example.chat"))
    }

    /** Any other system language leaves Chrome's clone as it is. */
    @Test
    @Config(qualifiers = "zh-rTW")
    fun otherLanguagesLeaveChromeAlone() {
        LocaleUpdateHelper.updateChromeLocale(0, "com.android.chrome")
        assertNull(locale("com.android.chrome"))
    }
}
