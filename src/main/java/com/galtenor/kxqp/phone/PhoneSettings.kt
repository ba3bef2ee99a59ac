package com.galtenor.kxqp.phone

import com.galtenor.kxqp.datastore.DataStore
import prefs.SharedPrefsUtil

/** Settings of the phone kept for the clones. */
object PhoneSettings {
    /** Whether notifications are allowed, as the last permission request answered. */
    var notificationEnabled: Boolean
        get() = SharedPrefsUtil.getBoolean(DataStore.appContext(), "phone_settings", "notification_enabled", false)
        set(value) = SharedPrefsUtil.putBoolean(DataStore.appContext(), "phone_settings", "notification_enabled", value)
}
