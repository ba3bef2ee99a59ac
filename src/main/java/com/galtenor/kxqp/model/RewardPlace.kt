package com.galtenor.kxqp.model

/** Where a reward is offered; place 1 is the home grid entry. */
data class RewardPlace(
    var placeId: Int = 0,
    var title: String? = null,
    var iconUrl: String? = null,
    var rewardTitle: String? = null,
    var rewardDesc: String? = null,
    var rewardContent: String? = null,
)
