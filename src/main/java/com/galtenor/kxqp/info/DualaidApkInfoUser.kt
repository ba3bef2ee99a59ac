package com.galtenor.kxqp.info

import android.content.Context
import com.galtenor.multiaccount.export.BuildConfig
import prefs.SharedPrefsUtil
import vmversion.AppVersionUtils

/**
 * Versions of the clone engine's jar: the one bundled in the APK (compVersion), the one in use, and
 * a downloaded patch waiting to be used (the VM version VmUpdateUtil saves; 0 = none).
 */
object DualaidApkInfoUser {
    private const val SP_NAME = "vm_config"
    private const val KEY_CURRENT = "current_use_comp_version"

    @JvmStatic
    fun getCompVersion(context: Context): Int = BuildConfig.compVersion

    @JvmStatic
    fun getCurrentUseCompVersion(context: Context): Int = SharedPrefsUtil.getInt(context, SP_NAME, KEY_CURRENT, 0)

    @JvmStatic
    fun setCurrentUseCompVersion(context: Context, version: Int) = SharedPrefsUtil.putInt(context, SP_NAME, KEY_CURRENT, version)

    @JvmStatic
    fun getPatchCompVersion(context: Context): Int = AppVersionUtils.getSavedVmVersion(context)

    @JvmStatic
    fun setPatchCompVersion(context: Context, version: Int) = AppVersionUtils.saveVmVersion(context, version)
}
