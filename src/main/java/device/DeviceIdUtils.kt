package device

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import java.util.Locale

object DeviceIdUtils {
    /** The Android id; the device id and "aid" of requests. Empty when the system gives none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JvmStatic fun getDeviceId(context: Context) = getAndroidId(context)
    @JvmStatic fun getAid(context: Context) = getAndroidId(context)

    /** The SIM's or network's country (upper case), else the locale's. */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val code = tm?.simCountryIso.takeUnless { it.isNullOrEmpty() } ?: tm?.networkCountryIso
        return if (code.isNullOrEmpty()) getLocaleCountryCode() else code.uppercase(Locale.ROOT)
    }

    @JvmStatic
    fun getLocaleCountryCode(): String = Locale.getDefault().country

    /** The system's locale, not changed by the app's own language setting. */
    @JvmStatic
    fun currentLocale(): Locale = Resources.getSystem().configuration.locales[0]

    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    @JvmStatic
    fun getUserAgent(context: Context): String =
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull() ?: System.getProperty("http.agent") ?: ""

    @JvmStatic fun getUa(context: Context) = getUserAgent(context)
}
