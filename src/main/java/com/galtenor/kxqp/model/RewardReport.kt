package com.galtenor.kxqp.model

/** status 1: the watched video was counted. */
data class RewardReport(var status: Int = 0)
