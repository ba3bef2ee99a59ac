package com.galtenor.kxqp.ui

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first-start list: suggested apps, pick, OK sends them to SmtServService. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirstStartActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FirstStartActivity.usageGranted = false
        FirstStartActivity.cacheChecking = false
        FirstStartActivity.exitRequested = false
        install("com.whatsapp", "WhatsApp")
        install("com.example.notes", "Notes")
    }

    private fun install(pkg: String, label: String) {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    }

    private fun navShown() = app.getSharedPreferences("hello", Context.MODE_PRIVATE).edit().putBoolean("nav", true).commit()

    private fun grantUsageAccess() = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent("com.whatsapp", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)

    private fun view(a: FirstStartActivity, name: String): View =
        a.findViewById(a.resources.getIdentifier(name, "id", a.packageName))

    /** Services started so far, by action. */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun okSendsTheCheckedSuggestionsToTheService() {
        navShown()
        grantUsageAccess()
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        val list = view(a, "lv_apps") as ListView
        // WhatsApp fills the messaging slot, Notes a generic slot, then the "add more" row.
        assertEquals(3, list.adapter.count)
        val first = list.adapter.getView(0, null, list)
        assertEquals("WhatsApp", (first.findViewById<TextView>(a.resources.getIdentifier("tv_app_name", "id", a.packageName))).text)

        list.getChildAt(0).performClick()
        val ok = view(a, "first_start_ok")
        assertEquals(View.VISIBLE, ok.visibility)
        ok.performClick()

        val add = startedServices().single { it.action == "com.galtenor.kxqp.action.addApps" }
        assertEquals("com.galtenor.kxqp.SmtServService", add.component!!.className)
        assertEquals("com.whatsapp", add.getStringExtra("pkgs"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun withoutUsageAccessOkAsksForItInsteadOfAdding() {
        navShown()
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        a.permSettingDialog?.dismiss()
        (view(a, "lv_apps") as ListView).getChildAt(0).performClick()
        view(a, "first_start_ok").performClick()

        assertTrue(a.permSettingDialog!!.isShowing)
        assertTrue(startedServices().none { it.action == "com.galtenor.kxqp.action.addApps" })
    }

    @Test
    fun okWithNothingCheckedAddsNothing() {
        navShown()
        grantUsageAccess()
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        view(a, "first_start_ok").performClick()
        assertTrue(startedServices().none { it.action == "com.galtenor.kxqp.action.addApps" })
    }

    @Test
    fun appsAddedElsewhereJoinTheListAndAreKeptForTheNextStart() {
        navShown()
        grantUsageAccess()
        install("com.example.maps", "Maps")
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        install("com.example.game", "Game")
        a.sendBroadcast(Intent(a.packageName + "addgame").putExtra("pkg", "com.example.game"))
        shadowOf(a.mainLooper).idle()
        val list = view(a, "lv_apps") as ListView
        // three suggestion slots, the added app, "add more"; only entries past the slots are kept
        assertEquals(5, list.adapter.count)
        a.finish()
        assertEquals("com.example.game1", app.getSharedPreferences("hello", Context.MODE_PRIVATE).getString("addgame", null))
    }

    /** With two suggestion slots, an app kept at an earlier start is kept again beside a new one. */
    @Test
    fun withTwoSuggestionsEarlierKeptAppsStayKept() {
        navShown()
        grantUsageAccess()
        val hello = app.getSharedPreferences("hello", Context.MODE_PRIVATE)
        hello.edit().putString("addgame", "com.example.old1").commit()
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        install("com.example.game", "Game")
        a.sendBroadcast(Intent(a.packageName + "addgame").putExtra("pkg", "com.example.game"))
        shadowOf(a.mainLooper).idle()
        a.finish()
        assertEquals("com.example.old1:com.example.game1", hello.getString("addgame", null))
    }

    @Test
    fun beforeTheGuideWasShownTheGuideOpensFirst() {
        val a = Robolectric.buildActivity(FirstStartActivity::class.java).setup().get()
        assertEquals("com.galtenor.kxqp.swipe.NavActivity", shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(startedServices().any { it.action == "com.galtenor.kxqp.action.init" })
    }
}
