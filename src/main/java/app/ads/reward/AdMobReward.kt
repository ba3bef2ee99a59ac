/*
 * Loads and shows a Google Mobile Ads rewarded ad for one AppAdapter slot. load lets the base
 * class set up, then requests the ad inside CoroutineHelper.launch. RewardLoadCallback stores the
 * loaded ad in the owner's rewardedAd field and notifies the load listener. show takes that stored
 * ad exactly once, wires paid-event and full-screen callbacks to the RewardAdListener, and decides
 * rewarded or not only when the ad is dismissed. A successful load must come before show, or show
 * reports not loaded.
 */
package app.ads.reward

import android.app.Activity
import android.content.Context
import app.ads.BaseAdListener
import app.ads.RewardAdListener
import app.ads.base.AppAdapter
import app.ads.request.AdRequestHelper
import app.common.RevenueUtil
import common.CoroutineLauncher as CoroutineHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import vast.model.AdConfig
import vast.model.AdError as AdError2
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo

class AdMobReward : AppAdapter() {
    /**
     * Holds the ad from the last successful load until show takes it; null means nothing is ready
     * to show.
     */
    private var rewardedAd: RewardedAd? = null

    override fun load(context: Context, config: AdConfig, callback: BaseAdListener) {
        // The request below reads this.config rather than the config parameter, so it runs after
        // super.load.
        super.load(context, config, callback)
        "AdMobReward_" + this.config.index
        "load: adUnitId = " + this.config.adUnitId
        CoroutineHelper.launch {
            RewardedAd.load(
                context,
                this@AdMobReward.config.adUnitId,
                AdRequestHelper.build(),
                RewardLoadCallback(this@AdMobReward, callback)
            )
        }
    }

    override fun show(activity: Activity, callback: RewardAdListener) {
        "AdMobReward_" + config.index
        // The local copy gives the callbacks below a non-null reference that stays valid after the
        // field is cleared.
        val rewardedAd = rewardedAd
        if (rewardedAd != null) {
            // Clearing the field makes each loaded ad showable once; a second show without a new
            // load goes to the not-loaded branch.
            this.rewardedAd = null
            // Captured by the closures below: the reward listener sets it, and the dismissal
            // callback reads it.
            var rewarded = false
            rewardedAd.onPaidEventListener = OnPaidEventListener { adValue ->
                val revenue = RevenueUtil.fromMicros(adValue.valueMicros)
                callback.onAdPaid(AdPaidInfo(revenue))
                AdRevenueReporter.report(revenue, adValue, rewardedAd)
            }
            rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    callback.onAdClick()
                }

                override fun onAdDismissedFullScreenContent() {
                    "AdMobReward_" + config.index
                    callback.onAdDismissed()
                    "AdMobReward_" + config.index
                    "onAdDismissedFullScreenContent: rewarded = $rewarded"
                    // Reward is reported only after dismissal: if the user earned the reward
                    // before closing, onRewarded follows onAdDismissed; otherwise a not-rewarded
                    // error follows instead.
                    if (rewarded) {
                        callback.onRewarded()
                    } else {
                        callback.onAdFailedToShow(AdError2.notRewarded())
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    "AdMobReward_" + config.index
                    "onAdFailedToShowFullScreenContent: adError = $adError"
                    // The SDK's code and message are carried over into the app's own error type.
                    callback.onAdFailed(AdError2(adError.code, adError.message))
                }

                override fun onAdImpression() {
                    callback.onAdShown(AdShowInfo(rewardedAd.toAdSource()))
                }

                override fun onAdShowedFullScreenContent() {
                    "AdMobReward_" + config.index
                }
            }
            // This lambda is the earned-reward listener; it only sets the flag, and the outcome is
            // reported at dismissal.
            rewardedAd.show(activity) {
                rewarded = true
            }
        } else {
            // Reached when no load has finished or the loaded ad was already shown.
            callback.onAdShowFailed(AdError2.notLoaded())
        }
    }

    /**
     * Load-result callback that keeps the adapter as owner so it can store the loaded ad there.
     */
    private class RewardLoadCallback(
        owner: AdMobReward,
        listener: BaseAdListener,
    ) : RewardedAdLoadCallback() {
        private val listener: BaseAdListener = listener
        private val owner: AdMobReward

        init {
            this.owner = owner
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            "AdMobReward_" + owner.config.index
            "onAdFailedToLoad loadAdError = $loadAdError"
            "AdMobReward_" + owner.config.index
            val responseInfoMessage = { "onAdFailedToLoad: responseInfo = " + loadAdError.responseInfo }
            // On failure, the owner's rewardedAd is left unchanged, so an earlier unshown ad stays
            // available.
            listener.onAdFailed(AdError2(loadAdError.code, loadAdError.message))
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            "AdMobReward_" + owner.config.index
            "AdMobReward_" + owner.config.index
            val responseInfoMessage = { "onAdLoaded: responseInfo = " + rewardedAd.responseInfo }
            // Storing the ad here is what lets a later show succeed.
            owner.rewardedAd = rewardedAd
            listener.onAdShowed(AdInfo(owner, rewardedAd.toAdSource()))
        }
    }

    companion object
}
