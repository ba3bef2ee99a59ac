package vmversion

import android.content.Context
import com.galtenor.multiaccount.export.BuildConfig
import prefs.SharedPrefsUtil

/** Versions of the clone engine (VM): the built-in one and one downloaded later. */
object AppVersionUtils {
    private const val SP_NAME = "vm_config"
    private const val KEY_VM_VERSION = "vm_version"

    /** The downloaded VM version, 0 if none was saved. */
    @JvmStatic
    fun getSavedVmVersion(context: Context) = SharedPrefsUtil.getInt(context, SP_NAME, KEY_VM_VERSION, 0)

    @JvmStatic
    fun saveVmVersion(context: Context, version: Int) = SharedPrefsUtil.putInt(context, SP_NAME, KEY_VM_VERSION, version)

    /** The saved version, else the built-in one. */
    @JvmStatic
    fun getCurrentVmVersion(context: Context) = getSavedVmVersion(context).takeIf { it > 0 } ?: BuildConfig.compVersion

    @JvmStatic fun getVmVersion(context: Context) = getCurrentVmVersion(context)

    /** Non-zero once a downloaded VM waits to be loaded by a new process. */
    @JvmStatic fun getVersion(context: Context) = getSavedVmVersion(context)

    @JvmStatic fun getTargetSdkVersion(context: Context) = context.applicationInfo.targetSdkVersion
}
