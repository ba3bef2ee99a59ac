package gamelaunch

import android.content.Context
import com.galtenor.kxqp.util.ApkParser
import com.galtenor.kxqp.util.ObbUtil
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the launch checks know about the app being started: [appInfo] (its installed version and
 * the version of its obb files on this device) and [updateFlag], set once its resources were
 * checked for this version.
 */
data class ObbConfigState(val appInfo: AppInfo, val updateFlag: MutableStateFlow<Boolean> = MutableStateFlow(false)) {

    class AppInfo(private val context: Context, var packageName: String?) {
        var versionCode = 0L
            private set
        var obbVersionCode = 0L
            private set

        /** Reads both versions; 0 when the app is not installed or has no obb here. */
        fun load() {
            val pkg = packageName ?: return
            versionCode = ApkParser.getPackageInfo(context, pkg)?.longVersionCode ?: 0L
            obbVersionCode = ObbUtil.findObbVersion(File(context.obbDir, "gameplugins/$pkg"), pkg) ?: 0L
        }
    }
}
