package com.galtenor.kxqp.util

import android.content.Context
import android.os.Build
import device.DeviceIdUtils
import org.json.JSONObject

object DeviceInfoUtil {
    /** The device as the server records it for a new user id: id, maker, model, system, screen, language. */
    @JvmStatic
    fun getDeviceData(context: Context): String {
        val metrics = context.resources.displayMetrics
        return JSONObject()
            .put("aid", DeviceIdUtils.getAndroidId(context))
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("screen", "${metrics.widthPixels}x${metrics.heightPixels}")
            .put("lang", DeviceIdUtils.currentLocale().toLanguageTag())
            .toString()
    }
}
