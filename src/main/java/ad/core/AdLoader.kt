package ad.core

import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.NativeAdListener
import vast.model.AdConfig

/** One native ad of one network: it loads, then shows (fills) what it loaded. */
interface AdLoader {
    fun load(context: Context, config: AdConfig, listener: BaseAdListener)
    fun show(activity: Activity, listener: NativeAdListener)
}
