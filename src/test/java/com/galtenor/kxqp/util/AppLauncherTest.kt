package com.galtenor.kxqp.util

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.galtenor.kxqp.ShortCutActivity
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.model.AdConfigResponse
import com.galtenor.kxqp.ui.PRActivity
import org.robolectric.Robolectric
import app.manage.LockAppManager
import com.brabezo.home.grid.LockActivity
import com.brabezo.home.grid.forgetLockCache
import com.brabezo.home.grid.grid
import com.brabezo.home.grid.launchHome
import com.brabezo.home.grid.makeClone
import com.brabezo.home.grid.startedIntents
import com.brabezo.home.grid.tile
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import app.analytics.GameShortcutManager
import download.DownloadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import android.view.View
import com.galtenor.kxqp.top.R
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import app.analytics.AppLauncher as CloneEngine

@RunWith(RobolectricTestRunner::class)
class AppLauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<Intent>()

    @Before
    fun setUp() {
        forgetLockCache()
        // a clone starts once the user allowed the app's notifications
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // a VIP user: no splash ad before the launch (the ad gate is the ads framework's), and the lock applies
        app.getSharedPreferences("user_info", 0).edit().putInt("local_vip_status", 1).commit()
    }

    @After
    fun tearDown() = forgetLockCache()

    private fun waitForStart(match: (Intent) -> Boolean): Intent {
        waitFor { started += app.startedIntents(); started.any(match) }
        return started.first(match)
    }

    @Test
    fun tappingAnUnlockedCloneRunsItThroughTheEngine() {
        app.makeClone("com.test.alpha", "Alpha")
        app.launchHome().grid().tile("Alpha")!!.performClick()
        val run = waitForStart { it.component?.packageName == "com.test.alpha" }
        // the engine stand-in starts the app's own launch intent
        assertEquals(Intent.ACTION_MAIN, run.action)
        assertTrue(run.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals("com.test.alpha.Main", run.component!!.className)
    }

    @Test
    fun withoutVipTheSplashGateFindsNoAdAndTheCloneStillLaunches() {
        app.getSharedPreferences("user_info", 0).edit().putInt("local_vip_status", 0).commit()
        // the server offers AdMob for the launch splash (place 2)
        AdManager.applyPlatforms(app, listOf(AdConfigResponse(2, listOf(9))))
        app.makeClone("com.test.alpha", "Alpha")
        app.launchHome().grid().tile("Alpha")!!.performClick()
        assertEquals("com.test.alpha.Main", waitForStart { it.component?.packageName == "com.test.alpha" }.component!!.className)
        // AdMob's interstitial was asked and filled nothing; the clone started once
        assertTrue(ShadowLog.getLogsForTag("AdManagerOfSplash_2").any { it.msg.endsWith("AdError(code=3, message=No fill.)") })
        assertEquals(1, (started + app.startedIntents()).count { it.component?.packageName == "com.test.alpha" })
    }

    @Test
    fun aNewCloneThatSignsInWithTwitterBringsTwitterAlongWhenFacebookIsMissing() {
        app.makeClone("com.test.game", "Game")
        app.installApp("com.twitter.android", "Twitter")
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.test.game", GameShortcutManager.loginActivities[1]))
        GameShortcutManager.getInstance().addSocialShortcuts(app, 0, "com.test.game")
        assertTrue(CloneEngine.getInstance().isInstalled("com.twitter.android", 0))
    }

    @Test
    fun withoutTheNotificationPermissionThePermissionPageAsksFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.makeClone("com.test.alpha", "Alpha")
        app.launchHome().grid().tile("Alpha")!!.performClick()
        // the home asks on resume too: every permission page is answered, the user allowing
        var answered = 0
        waitFor {
            started += app.startedIntents()
            val asks = started.filter { it.component?.className == PRActivity::class.java.name }
            val launched = started.any { it.component?.packageName == "com.test.alpha" }
            assertTrue("launched before the permission was asked for", asks.isNotEmpty() || !launched)
            if (asks.isNotEmpty()) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            asks.drop(answered).forEach {
                Robolectric.buildActivity(PRActivity::class.java, it).setup().get().onRequestPermissionsResult(
                    1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            answered = asks.size
            launched
        }
    }

    /** Under Chinese (China), a Chrome clone launched from the grid is set to start in US English. */
    @Test
    @Config(qualifiers = "zh-rCN")
    fun launchingAChromeCloneSetsItsLocale() {
        app.makeClone("com.android.chrome", "Chrome")
        app.launchHome().grid().tile("Chrome")!!.performClick()
        waitFor { CloneEngine.getInstance().getSetting(0, "com.android.chrome", "locale") == "en_US" }
    }

    @Test
    fun a32BitCloneAsksForTheAssistantInsteadOfStarting() {
        app.makeClone("com.test.old", "Old")
        // its APK carries 32-bit native code only, and the 32-bit assistant is not installed
        val apk = File(app.cacheDir, "old.apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("lib/armeabi-v7a/libold.so")); it.closeEntry() }
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.test.old").applicationInfo!!.sourceDir = apk.path
        app.launchHome().grid().tile("Old")!!.performClick()
        val ask = app.getString(R.string.need_install_b32, "2Accounts Assist")
        fun asked() = ShadowDialog.getShownDialogs().any { d ->
            d.isShowing && ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, ask, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
        waitFor { started += app.startedIntents(); asked() || started.any { it.component?.packageName == "com.test.old" } }
        assertTrue(asked())
        assertTrue(started.none { it.component?.packageName == "com.test.old" })
    }

    @Test
    fun aLockedCloneOpensTheLockScreenInstead() {
        app.makeClone("com.test.alpha", "Alpha")
        app.makeClone("com.test.beta", "Beta")
        LockAppManager.lockApp(app, DownloadManager.getInstance(app).queryAppInfo(0, "com.test.beta")!!)
        app.launchHome().grid().tile("Beta")!!.performClick()
        val lock = waitForStart { it.component?.className == LockActivity::class.java.name }
        assertEquals("com.test.beta", lock.getStringExtra("packageName"))
        assertEquals(0, lock.getIntExtra("uid", -1))
        assertTrue(started.none { it.component?.packageName == "com.test.beta" })
    }

    @Test
    fun aLockedClonesLauncherShortcutAsksForThePinToo() {
        app.makeClone("com.test.beta", "Beta")
        LockAppManager.lockApp(app, DownloadManager.getInstance(app).queryAppInfo(0, "com.test.beta")!!)
        // the shortcut's intent as GameShortcutManager.addShortcut makes it
        val shortcut = Intent(app, ShortCutActivity::class.java).putExtra("gamelib", "com.test.beta").putExtra("user", 0)
        Robolectric.buildActivity(ShortCutActivity::class.java, shortcut).setup()
        val lock = waitForStart { it.component?.className == LockActivity::class.java.name }
        assertEquals("com.test.beta", lock.getStringExtra("packageName"))
        assertTrue(lock.getBooleanExtra("fromShortCut", false))
        assertTrue(started.none { it.component?.packageName == "com.test.beta" })
    }
}
