package com.galtenor.kxqp.util

import android.app.Application
import com.galtenor.kxqp.datastore.DataStore

/** Reads the values the home screen needs first, so its first frame does not wait on storage. */
object CacheWarmer {
    fun warmUp(app: Application) {
        ThreadUtil.execute {
            DataStore.cacheEntry().refresh()
            DataStore.abGroups.readValue()
        }
    }
}
