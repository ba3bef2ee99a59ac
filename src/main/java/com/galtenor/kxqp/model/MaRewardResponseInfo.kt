package com.galtenor.kxqp.model

/** Reward-video event state: the user's counts and the event's rules. */
class MaRewardResponseInfo(
    @JvmField var isLegal: Boolean = false,
    @JvmField var user: User = User(),
    @JvmField var config: Config = Config(),
    private var showIcon: Boolean = false,
) {
    /** False while the event is offline. */
    fun showIcon() = showIcon

    class User(
        @JvmField var exchangeTime: Int = 0,
        @JvmField var leftWatchNum: Int = 0,
        @JvmField var leftExchangeNum: Int = 0,
    )

    class Config(
        @JvmField var limitTime: Int = 0,
        @JvmField var videoCountPreReward: Int = 0,
        @JvmField var videoMaxCount: Int = 0,
        @JvmField var vipTimeStr: String? = null,
        @JvmField var vipMaxTimeStr: String? = null,
    )
}
