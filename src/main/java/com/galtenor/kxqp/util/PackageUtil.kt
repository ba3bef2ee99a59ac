package com.galtenor.kxqp.util

import android.content.Context

object PackageUtil {
    /** This app's package, which also names its own provider authorities. */
    @JvmStatic fun getPackageName(context: Context): String = context.packageName
}
