package com.galtenor.kxqp.background

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import com.brabezo.keepalive.SmtCService
import com.galtenor.kxqp.SmtServService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeepAliveServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun startServ(intent: Intent) = Robolectric.buildService(SmtServService::class.java, intent).create().startCommand(0, 1)
    private fun started() = shadowOf(app).allStartedServices

    @Test
    fun initStartsTheKeepAliveServiceWhichReportsReadyAndStaysInFront() {
        startServ(Intent("com.galtenor.kxqp.action.init"))
        val keepAlive = started().single()
        assertEquals(SmtCService::class.java.name, keepAlive.component!!.className)

        val service = Robolectric.buildService(SmtCService::class.java, keepAlive).create().get()
        val ready = started().single { it.action == "com.galtenor.kxqp.action.srvready" }
        assertEquals(1, ready.getIntExtra("src", 0))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // startForeground asks for the special-use type, which the manifest must declare (target SDK 34)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            app.packageManager.getServiceInfo(ComponentName(app, SmtCService::class.java), 0).foregroundServiceType)
        // src 1 is the keep-alive service itself: no second start.
        startServ(ready)
        assertEquals(1, started().count { it.component!!.className == SmtCService::class.java.name })
    }

    @Test
    fun keepAliveIsNotStartedWithBackgroundRunningOff() {
        app.getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS).edit().putBoolean("bg_running", false).commit()
        startServ(Intent("com.galtenor.kxqp.action.srvready").putExtra("src", 0))
        assertTrue(started().isEmpty())
    }

    @Test
    fun pingIsNotStickyAndStopStopsTheKeepAliveService() {
        val controller = Robolectric.buildService(SmtCService::class.java).create()
        val service = controller.get()
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent("com.galtenor.multiaccount.action.smtsrv"), 0, 1))
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent().putExtra("stop", true), 0, 2))
        assertEquals(SmtCService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroyed after a stop request, it leaves SmtServService alone.
        val before = started().size
        controller.destroy()
        assertEquals(before, started().size)
    }

    @Test
    fun crashIsKeptInTheLogs() {
        startServ(Intent("com.galtenor.multiaccount.action.appcrash").putExtra("pkg", "a.b_1.0").putExtra("exception", IllegalStateException("boom")))
        val log = File(app.filesDir, "logs").listFiles()!!.single { it.name.startsWith("crash_") }.readText()
        assertTrue(log.startsWith("a.b_1.0\n") && log.contains("IllegalStateException: boom"))
    }

    @Test
    fun firstStartPicksGoToTheAddFlowOneBroadcastEach() {
        startServ(Intent("com.galtenor.kxqp.action.addApps").putExtra("pkgs", "com.a;com.b").putExtra("defSet", 1))
        val dlist = shadowOf(app).broadcastIntents.filter { it.action == "${app.packageName}.action.dlist" }
        assertEquals(listOf("com.a", "com.b"), dlist.map { it.getStringExtra("pkg") })
    }
}
