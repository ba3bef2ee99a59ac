package vast.model

/** A built ad event (the bid result of a cached ad, in RewardAdManager). */
typealias BaseSku = ad.model.StatEvent
