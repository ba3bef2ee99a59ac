package com.galtenor.kxqp.model

/** The reward rule being exchanged: requiredCount watched videos for rightTime seconds of rights. */
class RewardGetVipBean(var rightTime: Int, var requiredCount: Int)
