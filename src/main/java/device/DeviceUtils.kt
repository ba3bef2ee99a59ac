package device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import common.appContext

object DeviceUtils {
    @JvmStatic fun getBrand(): String = Build.BRAND
    @JvmStatic fun getModel(): String = Build.MODEL
    @JvmStatic fun getDeviceModel() = getModel()

    /** The Android id of [DeviceIdUtils], read through the process's Application. */
    @JvmStatic fun getAndroidId() = appContext()?.let { DeviceIdUtils.getAndroidId(it) } ?: ""
    @JvmStatic fun getDeviceId() = getAndroidId()

    /** "wifi", "mobile", "ethernet", "other" or "none". */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
