package com.galtenor.kxqp.permission

import android.content.Context
import com.galtenor.kxqp.permission.PermissionChecker.PermissionResult

/** Permission requests made on behalf of a cloned app. */
object PermissionManager {
    /** Asks for the notification permission that the clone [pkg] needs, then reports the result. */
    @JvmStatic
    fun requestNotification(context: Context, pkg: String, callback: (PermissionResult) -> Unit) {
        PermissionChecker.request(context) { callback(it) }
    }
}
