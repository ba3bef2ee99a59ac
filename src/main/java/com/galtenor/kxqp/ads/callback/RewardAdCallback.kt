package com.galtenor.kxqp.ads.callback

import com.galtenor.kxqp.ads.base.RewardAd

/** What the reward page (MaRewardActivity) hears from its rewarded video. */
interface RewardAdCallback {
    fun onAdLoaded()
    fun onAdLoadFailed(rewardAdListener: RewardAd.RewardAdListener)
    fun onAdOpened()
    fun onAdClicked(rewardAdListener: RewardAd.RewardAdListener)
    fun onAdShowFailed(rewardAdListener: RewardAd.RewardAdListener)
    fun onRewardEarned()
    fun onAdClosed()
}
