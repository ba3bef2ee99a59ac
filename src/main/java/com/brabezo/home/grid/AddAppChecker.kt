package com.brabezo.home.grid

import android.content.Context
import app.manage.AppInfo

/** Checks made before a clone is added from the home grid. */
class AddAppChecker private constructor() {

    /** Runs [onReady] once the app can be cloned (the 32-bit helper check of [B32InstallHelper]). */
    fun check(context: Context, appInfo: AppInfo, onReady: () -> Unit) {
        B32InstallHelper.getInstance().checkCanStart(context, appInfo) { onReady() }
    }

    companion object {
        /** Where the current add started (2: a recommended tile of the home grid). */
        @JvmField
        var source = 0

        private val instance = AddAppChecker()

        @JvmStatic
        fun getInstance(): AddAppChecker = instance

        /** 64-bit clones run in the ".b64" companion package, so it must be installed. */
        @JvmStatic
        fun isArm64Ready(context: Context): Boolean = B32InstallHelper.hasB64Package(context)
    }
}
