package com.galtenor.kxqp.model

class RewardGetVipBean
