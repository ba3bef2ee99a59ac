/*
 * Forwards application lifecycle events to the ClonedAppManager singleton after the base class
 * handles each one: attach once AppInitializer is set up, then create, configuration changes and
 * low memory.
 */
package app.main

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import app.manage.ClonedAppManager
import com.galtenor.kxqp.util.AppInitializer

object ModuleApplication : BaseApplication() {

    override fun attachBaseContext(app: Application, base: Context) {
        super.attachBaseContext(app, base)
        AppInitializer.init(app)

        // Attach runs after AppInitializer.init, so the manager receives the app after that setup.
        ClonedAppManager.getInstance().attach(app, base)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ClonedAppManager.getInstance().onConfigChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        ClonedAppManager.getInstance().onAppCreate(application)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        ClonedAppManager.getInstance().onLowMemory()
    }
}
