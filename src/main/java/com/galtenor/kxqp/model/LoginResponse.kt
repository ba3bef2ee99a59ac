package com.galtenor.kxqp.model

data class LoginResponse(
    @JvmField var exTime: Long = 0,
    @JvmField var vipType: Int = 0,
    @JvmField var status: Int = 0,
)
