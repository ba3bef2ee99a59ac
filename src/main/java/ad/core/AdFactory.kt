package ad.core

import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.FullScreenAdListener
import vast.model.AdConfig

/** One full-screen ad (splash, interstitial) of one network: it loads, then shows what it loaded. */
interface AdFactory {
    /** The network it belongs to (readied through it before a load). */
    val sdk: SdkFactory
    fun load(context: Context, config: AdConfig, listener: BaseAdListener)
    fun show(activity: Activity, listener: FullScreenAdListener)
    /** A native loader of the same network, if it has one. */
    fun loader(): AdLoader? = null
}
