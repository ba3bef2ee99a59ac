package com.brabezo.u4t.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import app.main.AnalyticsApplication
import app.main.BaseApplication
import app.main.ModuleApplication
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.ProcessNameUtil
import app.main.MainApplication as MainModule

/**
 * The process Application. The crash handler module runs in every process; the main process runs
 * the app's own start ([MainModule]) and the clone process (":lbcore") the cloned-app module.
 */
class MainApplication : Application() {

    private lateinit var modules: List<BaseApplication>

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
        DataStore.init(this)
        val process = ProcessNameUtil.getProcessName() ?: packageName
        modules = when {
            process == packageName -> listOf(AnalyticsApplication, MainModule)
            process.endsWith(":lbcore") -> listOf(AnalyticsApplication, ModuleApplication)
            else -> listOf(AnalyticsApplication)
        }
        modules.forEach { it.attachBaseContext(this, base) }
    }

    override fun onCreate() {
        super.onCreate()
        modules.forEach { it.onCreate() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        modules.forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        modules.forEach { it.onLowMemory() }
    }

    companion object {
        private lateinit var application: Application

        @JvmStatic
        fun getApplication(): Application = application
    }
}
