/*
 * Optional callbacks for an ad's display, payment, show-failure and click events, each defaulting
 * to doing nothing.
 */
package app.ads

import vast.model.AdError
import vast.model.AdPaidInfo
import vast.model.AdShowInfo

/**
 * @Description: 广告交互
 */
interface AdInteractionListener {
    fun onAdShown(adShowInfo: AdShowInfo) {}
    fun onAdPaid(adPaidInfo: AdPaidInfo) {}
    fun onAdShowFailed(adError: AdError) {}
    fun onAdClick() {}
}
