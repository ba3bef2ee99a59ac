package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore
import prefs.SharedPrefsUtil

/** App-wide UI flags, kept in the "settings" preferences file. */
object SettingsStore {
    private const val FILE = "settings"

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = SharedPrefsUtil.putBoolean(DataStore.appContext(), FILE, key, value)

    @JvmStatic
    fun setFlag(key: String, value: Boolean) = putBoolean(key, value)
}
