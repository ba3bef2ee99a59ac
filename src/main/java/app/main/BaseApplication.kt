package app.main

import android.app.Application
import android.content.Context
import android.content.res.Configuration

/**
 * A module's share of the process Application: the real Application hands each lifecycle call to
 * the delegates of its process, and [application] is the process Application from attach on.
 */
abstract class BaseApplication {

    lateinit var application: Application
        private set

    open fun attachBaseContext(app: Application, base: Context) {
        application = app
    }

    open fun onCreate() {}

    open fun onConfigurationChanged(newConfig: Configuration) {}

    open fun onLowMemory() {}
}
