/*
 * Installs the crash handler while the base context is attached, ahead of onCreate, which adds
 * nothing beyond the base class.
 */
package app.main

import android.app.Application
import android.content.Context
import app.crash.CrashHandler

object AnalyticsApplication : BaseApplication() {

    override fun attachBaseContext(app: Application, base: Context) {
        super.attachBaseContext(app, base)
        CrashHandler.instance.install(app)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
