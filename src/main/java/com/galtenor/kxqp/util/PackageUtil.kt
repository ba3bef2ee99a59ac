package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {
    /** This app's package, which also names its own provider authorities. */
    @JvmStatic fun getPackageName(context: Context): String = context.packageName

    /** Whether every component of the installed [packageName] runs in its main process (false when not installed). */
    @JvmStatic
    fun isSingleProcess(context: Context, packageName: String): Boolean = try {
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS
        val info = context.packageManager.getPackageInfo(packageName, flags)
        val main = info.applicationInfo?.processName ?: packageName
        val processes = info.activities.orEmpty().map { it.processName } + info.services.orEmpty().map { it.processName } +
            info.receivers.orEmpty().map { it.processName } + info.providers.orEmpty().map { it.processName }
        processes.all { it == null || it == main }
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
