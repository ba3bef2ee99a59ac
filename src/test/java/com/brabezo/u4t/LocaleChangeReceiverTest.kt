package com.brabezo.u4t

import android.app.Application
import android.content.Intent
import app.analytics.AppLauncher
import app.analytics.VersionManager
import app.manage.AppInfo
import app.manage.TestClones
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.FilePathUtil
import download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocaleChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** After a language change the clone's listed name is read again from its apk and the lists are refreshed. */
    @Test
    fun languageChangeRenamesTheClone() {
        TestClones.reset()
        val apk = File("target/resources.ap_").absolutePath
        AppLauncher.getInstance().install(app, 0, app.packageName, apk, false, false, false, false)
        VersionManager.getInstance().init(app).addApp(AppInfo().apply {
            setGameId("1"); setAppName("Old name"); setPackageName(app.packageName); setGameType("5"); setPath(apk); setUid(0)
        })
        LocaleChangeReceiver().onReceive(app, Intent(Intent.ACTION_LOCALE_CHANGED))
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(app).broadcastIntents.none { it.action == FilePathUtil.getUpdateAction(app) } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == FilePathUtil.getUpdateAction(app) })
        assertEquals(app.getString(R.string.app_name), DownloadManager.getInstance(app).getApp(0, app.packageName)?.appName)
    }
}
