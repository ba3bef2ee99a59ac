/*
 * Rewarded ad callbacks, where the reward, dismissal and show-failure handlers must be
 * implemented.
 */
package app.ads

import vast.model.AdError

/**
 * @Description: 激励广告
 */
interface RewardAdListener : BaseAdListener, AdInteractionListener {
    fun onRewarded()
    fun onAdDismissed()
    fun onAdFailedToShow(adError: AdError)
}
