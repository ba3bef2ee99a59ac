package channel

import android.content.Context
import com.galtenor.multiaccount.export.BuildConfig
import common.getVersionCode

/** Channel and version values of this build. */
object ChannelInfo {
    /** The store channel (1 or 2: Google Play). */
    @JvmStatic fun getChannel(context: Context) = BuildConfig.subChId
    @JvmStatic fun getChannelId(context: Context) = BuildConfig.mainChId
    @JvmStatic fun getSubChannelId(context: Context) = BuildConfig.subChId
    @JvmStatic fun getMainVersion(context: Context) = BuildConfig.mainVersion

    @JvmStatic
    fun getVersionCode(context: Context): Int = versionOf(context, context.packageName).toInt()

    /** The digits of [version] as a number: "528" gives 528, "4.3.8" gives 438; 0 if none. */
    @JvmStatic
    fun parseVersionCode(version: String?): Int = version?.filter { it.isDigit() }?.toIntOrNull() ?: 0

    /** The installed version code of [packageName], -1 if it is not installed. */
    @JvmStatic
    fun isInstalled(context: Context, packageName: String) = versionOf(context, packageName)

    private fun versionOf(context: Context, packageName: String): Long =
        runCatching { context.packageManager.getPackageInfo(packageName, 0).getVersionCode() }.getOrDefault(-1L)
}
