package com.galtenor.kxqp.model

/** Server's record of this device's user and attribution; serverTime is in seconds. */
data class NewUserInfo(
    var serverTime: Int? = null,
    var userId: String? = null,
    var userType: String? = null,
    var groupId: String? = null,
    var tag: String? = null,
    var channel: String? = null,
    var subChannel: String? = null,
    var activityId: String? = null,
    var source: String? = null,
    var medium: String? = null,
    var campaign: String? = null,
    var extras: Map<String, Any?>? = null,
)
