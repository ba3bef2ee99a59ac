package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore
import prefs.SharedPrefsUtil

/** Package facts the clone checks rest on. */
open class PackageChecker {
    /**
     * Whether [pkg] is on the server's list of apps that detect the clone environment (kept in
     * support_config): the home grid masks such clones and a launch asks to remove them.
     */
    fun isSupported(pkg: String?): Boolean =
        pkg in SharedPrefsUtil.getStringSet(DataStore.appContext(), "support_config", "env_flag_packages", emptySet())

    /** Whether [pkg] may be cloned and started without the "not supported" notice. */
    fun isAllowed(pkg: String?): Boolean = !isSupported(pkg)

    /** A newly installed [pkg] on that list: the home grid must refresh its marks. */
    fun isUpdateNeeded(context: Context, pkg: String?): Boolean = isSupported(pkg)

    companion object {
        /** The support checks the subclasses ask. */
        @JvmStatic
        val instance = PackageChecker()

        @JvmStatic
        fun isInstalled(context: Context, pkg: String): Boolean = ApkParser.isInstalled(context, pkg)

        /** A package the clone checks leave alone (the add page's exclusions). */
        @JvmStatic
        fun isExcluded(context: Context, originPackageName: String): Boolean =
            InstalledAppFilter.isExcludedPackage(context, originPackageName)

        /** An installed app the add page may list: launchable, not this app, not excluded. */
        @JvmStatic
        fun isAddable(context: Context, info: android.content.pm.ApplicationInfo): Boolean =
            ApkParser.isLaunchable(context, info.packageName) &&
                !InstalledAppFilter.isExcludedPackage(context, info.packageName)
    }
}
