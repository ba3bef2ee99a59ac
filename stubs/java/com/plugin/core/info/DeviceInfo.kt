// Stand-in for the plugin core's device info (com.plugin.core.info), which no registry serves:
// the values of android.os.Build.
package com.plugin.core.info

import android.os.Build

object DeviceInfo {
    @JvmStatic fun getApiLevel(): Int = Build.VERSION.SDK_INT
    @JvmStatic fun getBrand(): String = Build.BRAND
    @JvmStatic fun getManufacturer(): String = Build.MANUFACTURER
    @JvmStatic fun getModel(): String = Build.MODEL
}
