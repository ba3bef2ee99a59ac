package com.galtenor.kxqp.util

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.analytics.AppLauncher
import app.analytics.VersionManager
import app.manage.AppInfo
import app.manage.ClonedAppManager
import appserver.AppServer
import com.galtenor.kxqp.platforms.waitFor
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The clone-engine flags the server gives per package, kept only for the app versions they name. */
@RunWith(RobolectricTestRunner::class)
class VMCapFlagUtilTest {
    private val server = AppServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    private fun installAndClone(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; longVersionCode = 42
            applicationInfo = ApplicationInfo().apply { packageName = pkg; processName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        AppLauncher.getInstance().install(app, 0, pkg, null, false, false, false, false)
    }

    @Test
    fun flagsReachOnlyTheClonesWhoseVersionTheyName() {
        server.start(0)
        System.setProperty("app.server.url", server.url())
        installAndClone("com.game.fits")
        installAndClone("com.game.other")
        VersionManager.getInstance().init(app).rewriteAppList(listOf("com.game.fits", "com.game.other").map {
            AppInfo().apply { setPackageName(it); setUid(0); setAppName(it) }
        }, 0)
        // the second bean names version 41 for its flags and 43 for its update range: the installed 42 matches neither
        server.vmFlags.add(JsonParser.parseString("""{"packageName":"com.game.fits","capFlags":1048576,"versionCodes":"42"}"""))
        server.vmFlags.add(JsonParser.parseString("""{"packageName":"com.game.other","capFlags":1048576,"versionCodes":"41","updateCodes":"43"}"""))

        VMCapFlagUtil.getInstance(app).pullFlagConfig()
        // the flags reach the clones just after the config is stored
        waitFor { ClonedAppManager.getInstance().getCapFlags(0, "com.game.fits") and 1048576L != 0L }

        // the server's bit, and the single-process bit the app adds for an app that runs in one process
        assertEquals(1048576L or 2147483648L, ClonedAppManager.getInstance().getCapFlags(0, "com.game.fits"))
        // the other bean was dropped: that clone gets the built-in bit only
        assertEquals(2147483648L, ClonedAppManager.getInstance().getCapFlags(0, "com.game.other"))
    }
}
