package com.galtenor.kxqp.model

/** requiredCount watched videos give rightTime seconds of rights. */
data class RewardRule(var rightTime: Int = 0, var requiredCount: Int = 0)
