package com.galtenor.kxqp

import analytics.Analytics
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.brabezo.keepalive.IRemoteService
import com.brabezo.keepalive.SmtCService
import java.io.File

/**
 * The app's own background service (its own process, so a crashing process can hand it the
 * crash). The start screens, the home screen, the keep-alive service and the crash handler send
 * it their actions; SmtCService binds it, and each of the two restarts the other.
 */
class SmtServService : Service() {
    private val binder = object : IRemoteService.Stub() {}

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // src 1 comes from SmtCService itself, which is then already up.
            "com.galtenor.kxqp.action.srvready", "com.galtenor.kxqp.action.init" ->
                if (intent.getIntExtra("src", 0) != 1) startKeepAlive()
            // The keep-alive ping: being started is all it asks.
            "com.galtenor.multiaccount.action.smtsrv" -> {}
            "com.galtenor.kxqp.action.addApps" -> { addApps(intent.getStringExtra("pkgs")); report(intent) }
            "com.galtenor.kxqp.action.t490", "com.galtenor.kxqp.action.recom_app_add", "com.galtenor.kxqp.action.upload" -> report(intent)
            "com.galtenor.multiaccount.action.appcrash" ->
                @Suppress("DEPRECATION") recordCrash(intent.getStringExtra("pkg"), intent.getSerializableExtra("exception") as? Throwable)
        }
        return START_STICKY
    }

    /** Starts the keep-alive service unless background running is switched off. */
    private fun startKeepAlive() {
        if (!getSharedPreferences("gameCenter_setting", MODE_MULTI_PROCESS).getBoolean("bg_running", true)) return
        runCatching { startService(Intent(this, SmtCService::class.java)) }
    }

    /** The first-start picks ("a;b;c") go to the home screen's add flow, one dlist broadcast each. */
    private fun addApps(pkgs: String?) = pkgs.orEmpty().split(';').filter { it.isNotBlank() }.forEach {
        sendBroadcast(Intent("$packageName.action.dlist").putExtra("type", TYPE_OBB).putExtra("pkg", it).setPackage(packageName))
    }

    /** The screens' status reports ("t490" first_enable/PermSetting/guide_page, upload, recom_app_add, addApps). */
    private fun report(intent: Intent) = Analytics.logEvent("srv_" + intent.action!!.substringAfterLast('.')) {
        intent.extras?.let { b -> b.keySet().associateWith { @Suppress("DEPRECATION") b.get(it) } }.orEmpty()
    }

    /** Keeps the crash ("pkg_version" of the running clone and the stack) in logs/, and reports it. */
    private fun recordCrash(pkg: String?, ex: Throwable?) {
        runCatching {
            val dir = File(filesDir, "logs").apply { mkdirs() }
            File(dir, "crash_${System.currentTimeMillis()}.log").writeText("$pkg\n${ex?.stackTraceToString()}")
        }
        Analytics.logEvent("da_app_crash") { mapOf("pkg" to pkg, "exception" to ex?.javaClass?.name) }
    }

    companion object {
        private const val TYPE_OBB = 6 // VersionManager.typeObb
    }
}
