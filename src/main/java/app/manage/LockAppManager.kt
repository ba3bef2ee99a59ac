/*
 * Keeps the keys of locked apps in SharedPreferences as one comma-joined string, with an in-memory
 * list loaded on first use. lockApp and unlockApp change that list under a shared lock and then
 * rewrite the whole string, while isLocked reads the list without taking the lock.
 */
package app.manage

import android.content.Context
import android.text.TextUtils
import prefs.SharedPrefsUtil

object LockAppManager {
    private var cacheList: MutableList<String>? = null
    private val lock = Any()
    /**
     * The list loads only once, so later changes to the stored preference are not seen. An empty
     * string gives an empty list rather than a list holding one blank key.
     */
    private fun loadLockList(context: Context): MutableList<String> {
        if (cacheList == null) {
            val lockListStr = SharedPrefsUtil.getString(context, "lock_app", "lock_app_package", "")
            cacheList = ArrayList()
            if (!TextUtils.isEmpty(lockListStr))
                cacheList!!.addAll(lockListStr!!.split(","))
        }
        return cacheList!!
    }

    private fun saveLockList(context: Context, lockList: List<String>) {
        SharedPrefsUtil.putString(context, "lock_app", "lock_app_package", lockList.joinToString(","))
    }

    fun lockApp(context: Context, appInfo: AppInfo) {
        synchronized(lock) {
            // This check keeps duplicate keys out of the list.
            if (isLocked(context, appInfo)) return
            // Keys are joined with commas, so a key that contains a comma comes back as several
            // keys on the next load.
            loadLockList(context).add(appInfo.key)
            saveLockList(context, cacheList!!)
        }
    }

    fun isLocked(context: Context, appInfo: AppInfo): Boolean {
        val lockList = loadLockList(context)
        return lockList.contains(appInfo.key)
    }

    fun unlockApp(context: Context, appInfo: AppInfo) {
        synchronized(lock) {
            if (!isLocked(context, appInfo)) return
            loadLockList(context).remove(appInfo.key)
            saveLockList(context, cacheList!!)
        }
    }
}
