package com.galtenor.kxqp.model

import com.google.gson.annotations.SerializedName

data class RewardRuleInfo(
    @SerializedName("event_id") var eventId: String,
    var places: List<RewardPlace?>?,
    var rules: List<RewardRule>?,
    var status: Int,
)
