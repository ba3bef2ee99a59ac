package app.prefs

import android.app.Application
import android.content.Context
import com.galtenor.kxqp.datastore.DataStore

/** Makes sure the app's preference store is set up in this process before a screen reads it. */
object PrefsInitializer {
    fun init(context: Context) {
        if (runCatching { DataStore.ensureInitialized() }.isFailure) {
            DataStore.init(context.applicationContext as Application)
        }
    }
}
