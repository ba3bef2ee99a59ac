package com.galtenor.kxqp.provider

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import app.analytics.AppLauncher
import app.analytics.VersionManager
import app.manage.AppInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The engine's package installer calls into the app through this provider. */
@RunWith(RobolectricTestRunner::class)
class PackageInstallerProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val provider = Robolectric.setupContentProvider(PackageInstallerProvider::class.java)
    // a package the app always handles obb-style
    private val pkg = "com.dts.freefireth"

    @Test
    fun deleteRemovesTheCloneFromTheEngineAndTheList() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        assertTrue(AppLauncher.getInstance().install(app, 0, pkg, null, false, false, false, false))
        VersionManager.getInstance().init(app).rewriteAppList(listOf(AppInfo().apply {
            setPackageName(pkg); setUid(0); setAppName("Game"); setGameId("7")
        }), 0)

        val result = provider.call("method.pi.deletepackage", null,
            Bundle().apply { putString("extra.pi.arg.packageuri", pkg); putInt("extra.pi.arg.vuid", 0) })!!

        assertEquals(1, result.getInt("extra.pi.result.code"))
        assertFalse(AppLauncher.getInstance().isInstalled(pkg, 0))
        assertTrue(VersionManager.getInstance().parseAppList(false, 0, false).none { it.packageName == pkg })
    }

    @Test
    fun anUnreadableApkIsRefused() {
        val apk = File(app.cacheDir, "broken.apk").apply { writeText("not an apk") }

        val result = provider.call("method.pi.installpackage", null,
            Bundle().apply { putParcelable("extra.pi.arg.packageuri", Uri.fromFile(apk)); putInt("extra.pi.arg.vuid", 0) })!!

        assertEquals(-110, result.getInt("extra.pi.result.code"))
        assertFalse(AppLauncher.getInstance().isInstalled(pkg, 0))
    }
}
