package download

import android.annotation.SuppressLint
import android.content.Context
import app.analytics.VersionManager
import app.manage.AppInfo

/**
 * The cloned apps as the app keeps them: the per-user app list files that [VersionManager] writes
 * (app_list<uid>.config). A negative type keeps every type.
 */
class DownloadManager private constructor(private val context: Context) {

    private fun versionManager(): VersionManager = VersionManager.getInstance().init(context)

    fun getMDownloadedAppList(): ArrayList<AppInfo> = getMDownloadedAppList(-1, 0)

    fun getMDownloadedAppList(type: Int): ArrayList<AppInfo> = getMDownloadedAppList(type, 0)

    fun getMDownloadedAppList(type: Int, uid: Int): ArrayList<AppInfo> =
        versionManager().parseAppList(false, uid, false).filterTo(ArrayList()) { type < 0 || it.gameType == "$type" }

    fun getAppList(type: Int, uid: Int): ArrayList<AppInfo> = getMDownloadedAppList(type, uid)

    fun getApps(type: Int, uid: Int): ArrayList<AppInfo> = getMDownloadedAppList(type, uid)

    fun getAppsByType(type: Int): ArrayList<AppInfo> = getMDownloadedAppList(type, 0)

    fun getApp(uid: Int, packageName: String?): AppInfo? =
        getMDownloadedAppList(-1, uid).firstOrNull { it.packageName == packageName }

    fun queryAppInfo(uid: Int, packageName: String?): AppInfo? = getApp(uid, packageName)

    /** The stored entry of the clone, or a new one for it when the list has none. */
    fun createAppInfo(uid: Int, packageName: String, arm64: Boolean): AppInfo =
        getApp(uid, packageName) ?: AppInfo().apply {
            setPackageName(packageName)
            setUid(uid)
            setAppName(packageName)
        }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DownloadManager? = null

        @JvmStatic
        fun getInstance(context: Context): DownloadManager =
            instance ?: synchronized(this) {
                instance ?: DownloadManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
