package app.manage

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Bundle
import app.analytics.AppLauncher

/**
 * The app's handle on the clone engine: the clone process hands the engine its context, and the
 * rest of the app asks it about the clones (their packages, virtual paths) by user id and package.
 */
class ClonedAppManager private constructor() {
    private val engine get() = AppLauncher.getInstance()

    fun attach(app: Application, base: Context) = AppLauncher.attach(base)

    /** The engine of this build keeps no per-process state, so these have nothing to pass on. */
    fun onConfigChanged(config: Configuration) {}

    fun onAppCreate(app: Application) {}

    fun onLowMemory() {}

    fun getPackageInfo(uid: Int, packageName: String?, flags: Int): PackageInfo? =
        packageName?.let { engine.getPackageInfo(uid, it, flags) }

    fun getPackageVirtualObbPath(uid: Int, packageName: String): String? = engine.getSetting(uid, packageName, "obb_path")

    fun setPackageVirtualObbPath(uid: Int, packageName: String, path: String?) = engine.setSetting(uid, packageName, "obb_path", path)

    fun getPackageVirtualExternalStoragePath(uid: Int, packageName: String): String? =
        engine.getSetting(uid, packageName, "external_path")

    fun setPackageVirtualExternalStoragePath(uid: Int, packageName: String, path: String?) =
        engine.setSetting(uid, packageName, "external_path", path)

    fun queryAssistantInfo(flag: Int): Bundle = engine.queryAssistantInfo(flag)

    fun getAssistantPackageName(): String = engine.assistantPackageName

    fun checkAssistant(pkg: String, flag: Int): Boolean = engine.checkAssistant(pkg, flag)

    companion object {
        private val instance = ClonedAppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
