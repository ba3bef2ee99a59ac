// Stand-in for the plugin core's app info (com.plugin.core.info), which no registry serves: the
// host app's version from the package manager and its channels from the app's ChannelInfo.
package com.plugin.core.info

import android.content.Context
import channel.ChannelInfo

object AppInfo {
    @JvmStatic
    fun getVersionCode(context: Context): Int = ChannelInfo.getVersionCode(context)

    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    @JvmStatic
    fun getTargetSdkVersion(context: Context): Int = context.applicationInfo.targetSdkVersion

    @JvmStatic
    fun getMainChannel(context: Context): Int = ChannelInfo.getChannelId(context)

    @JvmStatic
    fun getSubChannel(context: Context): Int = ChannelInfo.getSubChannelId(context)
}
