package com.galtenor.kxqp.util

import android.Manifest
import android.content.Context
import com.galtenor.kxqp.permission.PermissionChecker

/** Access to the shared storage. */
object StoragePermissions {
    fun isGranted(context: Context): Boolean =
        PermissionChecker.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
}
