package paths

import android.content.Context

/** Whether a path lies inside this app's own data folders (internal or external). */
object InnerPathChecker {
    @JvmStatic
    fun isInnerPath(context: Context, path: String?): Boolean {
        path ?: return false
        return listOfNotNull(context.applicationInfo.dataDir, context.getExternalFilesDir(null)?.parent).any { path.startsWith(it) }
    }
}
