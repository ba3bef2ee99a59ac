package com.galtenor.kxqp.ads.util

import com.galtenor.kxqp.datastore.DataStore
import prefs.SharedPrefsUtil

/** The prefs of the ads' show times and failed counts ("adSwitcherTime", the file AdManagerOfSplash checks). */
object AdPreferences {
    fun getPreferences() = SharedPrefsUtil.getSharedPreferences(DataStore.appContext(), "adSwitcherTime")
}
