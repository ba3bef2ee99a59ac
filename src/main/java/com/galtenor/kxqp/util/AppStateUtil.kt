package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore

/** Whether the app may do its background work (ads, caches): only once the user agreed to the privacy policy. */
object AppStateUtil {
    fun isAvailable(context: Context) = DataStore.privacyAgreed.value
}
