package com.galtenor.kxqp.bean

/** Cached login state of the user, mirrored in the "user_info" preferences. */
class UserInfo(
    var expireTime: Long = 0,
    var vipType: Int = 0,
    var vipStatus: Int = 0,
    var zmLoginStatus: Boolean = false,
) {
    /** The login flag is only ever set once, from false to true. */
    fun shouldSetLoginStatus() = !zmLoginStatus
}
