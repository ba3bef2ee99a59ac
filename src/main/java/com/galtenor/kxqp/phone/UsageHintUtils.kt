package com.galtenor.kxqp.phone

/** Whether the user granted the permission asked for on the home screen (null: never answered). */
object UsageHintUtils {
    @Volatile
    var permissionGranted: Boolean? = null
        private set

    @JvmStatic
    fun setPermissionGranted(granted: Boolean) {
        permissionGranted = granted
    }
}
