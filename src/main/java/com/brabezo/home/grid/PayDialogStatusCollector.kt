package com.brabezo.home.grid

import kotlinx.coroutines.flow.FlowCollector
import refer.ReferUtil
import com.galtenor.kxqp.util.RewardUtil

// Inner collector for payDialogFlow()
internal class PayDialogStatusCollector(private val home: HomeFragment) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val logMessage = { "initObserver: userCancelPayDialog " + ReferUtil.userCancelPayDialog }
        // Each emitted value goes unchanged to showRewardDialogAfterVipDialogCancel with the home activity.
        RewardUtil.showRewardDialogAfterVipDialogCancel(home.mActivity, value)
    }
}
