package com.galtenor.kxqp.phone

import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager

/** Before a clone starts: whether this phone has the hardware features the app declares as required. */
object PhoneCheckHelper {
    @JvmStatic
    fun checkFeature(context: Context, pkg: String?, onNext: () -> Unit, onCancel: () -> Unit) {
        val pm = context.packageManager
        val features = runCatching { pm.getPackageInfo(pkg.orEmpty(), PackageManager.GET_CONFIGURATIONS).reqFeatures }
            .getOrNull().orEmpty()
        val missing = features.any { it.name != null && it.flags and FeatureInfo.FLAG_REQUIRED != 0 && !pm.hasSystemFeature(it.name) }
        if (missing) onCancel() else onNext()
    }
}
