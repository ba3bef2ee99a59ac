package com.galtenor.kxqp.model

import com.google.gson.annotations.SerializedName

/** Push report: event type 3000 is a received push, 3001 a clicked one. */
data class GmpWebhookRequest(
    @SerializedName("log_id") var logId: String,
    @SerializedName("log_str") var logStr: String,
    @SerializedName("event_type") var eventType: Int,
    @SerializedName("event_value") var eventValue: String?,
    @SerializedName("event_desc") var eventDesc: String?,
    @SerializedName("receive_time") var receiveTime: Long,
    var extra: String?,
)
