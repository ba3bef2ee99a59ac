package com.galtenor.kxqp.util

import android.content.Context

/** Package facts the clone checks rest on. */
open class PackageChecker {
    companion object {
        @JvmStatic
        fun isInstalled(context: Context, pkg: String): Boolean = ApkParser.isInstalled(context, pkg)
    }
}
