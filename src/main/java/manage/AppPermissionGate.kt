package manage

import android.content.Context
import android.os.Build

/** Whether the device asks for runtime permissions the app has to request for its clones. */
object AppPermissionGate {
    /** The notification permission is requested at run time from Android 13 on. */
    @JvmStatic
    fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
