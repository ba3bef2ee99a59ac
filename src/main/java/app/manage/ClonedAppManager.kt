package app.manage

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Bundle
import app.analytics.AppLauncher
import app.analytics.VersionManager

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

    /** The clone's application as the engine holds it, or null when user [uid] has no clone of it. */
    fun getApplicationInfo(uid: Int, packageName: String?, flags: Int): android.content.pm.ApplicationInfo? =
        getPackageInfo(uid, packageName, flags)?.applicationInfo

    fun getPackageVirtualObbPath(uid: Int, packageName: String): String? = engine.getSetting(uid, packageName, "obb_path")

    fun setPackageVirtualObbPath(uid: Int, packageName: String, path: String?) = engine.setSetting(uid, packageName, "obb_path", path)

    fun getPackageVirtualExternalStoragePath(uid: Int, packageName: String): String? =
        engine.getSetting(uid, packageName, "external_path")

    fun setPackageVirtualExternalStoragePath(uid: Int, packageName: String, path: String?) =
        engine.setSetting(uid, packageName, "external_path", path)

    fun getIncompatiblePackages(uid: Int, packageName: String): Array<String>? =
        engine.getSetting(uid, packageName, "incompatible")?.split(',')?.toTypedArray()

    fun setIncompatiblePackages(uid: Int, packageName: String, packages: Array<String>?): Boolean =
        engine.setSetting(uid, packageName, "incompatible", packages?.joinToString(","))

    /** What the engine reports on hidden-API access in its clones. */
    fun getHiddenApiState(): Any = engine.hiddenApiState

    /** A clone's engine flags (cap/update bits) and sandbox type, kept with its record; apply* sets or clears bits. */
    fun getCapFlags(uid: Int, packageName: String): Long = longSetting(uid, packageName, "cap_flags")

    fun applyCapFlags(uid: Int, packageName: String, flags: Long, clear: Boolean) = applyFlags(uid, packageName, "cap_flags", flags, clear)

    fun getUpdateFlags(uid: Int, packageName: String): Long = longSetting(uid, packageName, "update_flags")

    fun applyUpdateFlags(uid: Int, packageName: String, flags: Long, clear: Boolean) = applyFlags(uid, packageName, "update_flags", flags, clear)

    /** Drops the clone's package (run-state) flags, so changed cap/update flags take effect on its next start. */
    fun clearPackageFlags(uid: Int, packageName: String) = engine.setSetting(uid, packageName, "package_flags", null)

    fun readSandboxType(uid: Int, packageName: String): Int = longSetting(uid, packageName, "sandbox_type").toInt()

    fun writeSandboxType(uid: Int, packageName: String, type: Int) = engine.setSetting(uid, packageName, "sandbox_type", "$type")

    private fun longSetting(uid: Int, packageName: String, key: String) = engine.getSetting(uid, packageName, key)?.toLongOrNull() ?: 0L

    private fun applyFlags(uid: Int, packageName: String, key: String, flags: Long, clear: Boolean): Boolean {
        val old = longSetting(uid, packageName, key)
        return engine.setSetting(uid, packageName, key, "${if (clear) old and flags.inv() else old or flags}")
    }

    fun queryAssistantInfo(flag: Int): Bundle = engine.queryAssistantInfo(flag)

    fun getAssistantPackageName(): String = engine.assistantPackageName

    /** Delivers the broadcast to each listed clone; the engine runs a clone as the package itself. */
    fun dispatch(intent: Intent, packages: List<String>) {
        val context = common.appContext() ?: return
        for (pkg in packages) runCatching { context.sendBroadcast(Intent(intent).setPackage(pkg)) }
    }

    fun checkAssistant(pkg: String, flag: Int): Boolean = engine.checkAssistant(pkg, flag)

    /** The activities of user [vuid]'s clones that handle [intent]; the stand-in's clones are the installed apps. */
    fun queryIntentActivities(context: Context, vuid: Int, intent: Intent): List<ResolveInfo>? =
        context.packageManager.queryIntentActivities(intent, 0)
            .filter { engine.isInstalled(it.activityInfo.packageName, vuid) }
            .onEach { it.resolvePackageName = it.activityInfo.packageName }

    /** Starts [intent] in user [vuid]'s clone; the stand-in starts the app itself. */
    fun startActivity(vuid: Int, intent: Intent) =
        common.appContext()!!.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** A clone's package flags; [setPackageFlag] sets [flag], or clears it when [clear]. */
    fun getPackageFlags(uid: Int, packageName: String): Long = longSetting(uid, packageName, "package_flags")

    fun setPackageFlag(uid: Int, packageName: String?, flag: Long, clear: Boolean): Boolean =
        packageName != null && applyFlags(uid, packageName, "package_flags", flag, clear)

    /** The clone's package name as the engine records it. */
    fun queryPackageInfo(uid: Int, packageName: String): String =
        engine.getPackageInfo(uid, packageName, 0)?.packageName ?: packageName

    /** The locale the clone starts in (e.g. "en_US"), kept with its record. */
    fun setAppLocale(uid: Int, packageName: String, locale: String) = engine.setSetting(uid, packageName, "locale", locale)

    /** The running processes (pid, process name, packages) of user [uid]'s clones. */
    fun getRunningAppProcesses(uid: Int): List<android.app.ActivityManager.RunningAppProcessInfo>? = engine.getRunningAppProcesses(uid)

    /** Takes a package out of one zone of the engine. */
    fun removePackage(uid: Int, packageName: String, flags: Int) = engine.uninstallApp(null, packageName, flags, uid)

    /** The user ids (zones) that can hold clones: 0 up to the highest one the engine holds. */
    fun getZoneIds(): List<Int> = (0..AppLauncher.getMaxUid(null)).toList()

    /** Gives a zone up: the engine drops the clones it still holds there. */
    fun releaseZone(uid: Int) {
        VersionManager.getInstance().parseAppList(false, uid, false).forEach { removePackage(uid, it.packageName, 0) }
    }

    companion object {
        private val instance = ClonedAppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
