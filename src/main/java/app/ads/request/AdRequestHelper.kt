package app.ads.request

import com.google.android.gms.ads.AdRequest

/** The AdMob request every AdMob load sends. */
object AdRequestHelper {
    fun build(): AdRequest = AdRequest.Builder().build()
}
