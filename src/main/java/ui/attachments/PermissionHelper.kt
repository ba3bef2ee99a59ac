package ui.attachments

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests runtime permissions against one Activity, one permission at a time.
 */
class PermissionHelper(private val activity: Activity) {

    fun hasPermission(permission: String): Boolean {
        // True only when the check reports PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(permission: String, requestCode: Int) {
        // The outcome arrives later through the activity's onRequestPermissionsResult with this
        // requestCode, not as a result of this call.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

}
