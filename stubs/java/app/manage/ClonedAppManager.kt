// Stand-in for the clone engine's manager (the virtual environment that installs and runs apps
// inside this one), which no registry serves. Called members only: the module lifecycle hooks and
// the per-clone (user id, package) path redirects, which it keeps as a real record.
package app.manage

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import java.util.concurrent.ConcurrentHashMap

class ClonedAppManager private constructor() {
    private val obbPaths = ConcurrentHashMap<String, String>()
    private val storagePaths = ConcurrentHashMap<String, String>()

    fun attach(app: Application, base: Context) {}
    fun onConfigChanged(config: Configuration) {}
    fun onAppCreate(app: Application) {}
    fun onLowMemory() {}

    fun getPackageVirtualObbPath(uid: Int, pkg: String): String? = obbPaths["$uid/$pkg"]
    fun setPackageVirtualObbPath(uid: Int, pkg: String, path: String?) = put(obbPaths, "$uid/$pkg", path)
    fun getPackageVirtualExternalStoragePath(uid: Int, pkg: String): String? = storagePaths["$uid/$pkg"]
    fun setPackageVirtualExternalStoragePath(uid: Int, pkg: String, path: String?) = put(storagePaths, "$uid/$pkg", path)

    private fun put(map: MutableMap<String, String>, key: String, path: String?): Boolean {
        if (path == null) map.remove(key) else map[key] = path
        return true
    }

    companion object {
        private val instance = ClonedAppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
