package com.galtenor.kxqp.model

/** status 1: the data is valid; 0: the reward event has ended. */
data class RewardUserData(var status: Int = 0)
