package statistics

/** Names of the analytics user properties. */
object UserPropertyKeys {
    fun userId() = "user_id"
    fun userType() = "user_type"
    fun groupId() = "group_id"
    fun tag() = "tag"
    fun channel() = "channel"
    fun subChannel() = "sub_channel"
    fun activityId() = "activity_id"
    fun source() = "source"
    fun medium() = "medium"
    fun campaign() = "campaign"
    fun sourceSecondary() = "source_secondary"
    fun mediumSecondary() = "medium_secondary"
    fun campaignSecondary() = "campaign_secondary"
}
