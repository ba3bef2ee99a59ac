/*
 * Stores the app's version code in the "hello" preferences the first time it is loaded, and
 * reports whether that stored code is at least 418. channelConfig caches the value: -1 means not
 * read yet, and 0 means nothing stored yet, so the current code is saved. Because only the first
 * store happens, later upgrades keep the first recorded code.
 */
package com.galtenor.kxqp.util

import android.content.Context
import channel.ChannelInfo
import prefs.SharedPrefsUtil

object NewUserVersion {
    private const val SP_NAME = "hello"
    private const val KEY_NEW_USER_VERSION = "new_user_version"

    private var channelConfig: Int = -1

    private fun loadNewUserVersion(context: Context): Int {
        if (channelConfig == -1) {
            channelConfig = SharedPrefsUtil.getInt(context, SP_NAME, KEY_NEW_USER_VERSION, 0)
        }
        if (channelConfig == 0) {
            channelConfig = ChannelInfo.getVersionCode(context)
            SharedPrefsUtil.putInt(context, SP_NAME, KEY_NEW_USER_VERSION, channelConfig)
        }
        return channelConfig
    }

    @JvmStatic
    fun isNewUserVersion(context: Context): Boolean {
        val nuv = loadNewUserVersion(context)
        return nuv >= 418
    }

    fun getNewUserVersion(context: Context): Int {
        return loadNewUserVersion(context)
    }

    fun initNewUserVersion(context: Context) {
        loadNewUserVersion(context)
    }
}
