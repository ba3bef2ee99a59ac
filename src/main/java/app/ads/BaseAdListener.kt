/*
 * Common ad lifecycle callbacks for load start, display, failure and close, all defaulting to
 * no-ops.
 */
package app.ads

import vast.model.AdError
import vast.model.AdInfo

/**
 * @Description: 广告回调
 */
interface BaseAdListener {
    fun onAdLoadStart() {}
    fun onAdShowed(adInfo: AdInfo) {}
    fun onAdFailed(adError: AdError) {}
    fun onAdClosed() {}
}
