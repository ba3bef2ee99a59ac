/*
 * Holds the tracking fields that PushData parses lazily from its serverStr JSON, with Gson mapping
 * the snake_case keys onto these fields.
 */
package com.galtenor.kxqp.push.model

import com.google.gson.annotations.SerializedName

class PushDataBi {
    @SerializedName(value = "log_id")
    private val logId: String = ""

    fun getLogId(): String {
        return logId
    }

    @SerializedName(value = "log_str")
    private val logStr: String = ""

    fun getLogStr(): String {
        return logStr
    }

    /**
     * Keys missing from the JSON leave the empty-string and zero defaults. subTaskId, taskType and
     * webhookId have no getters and appear only in toString.
     */
    @SerializedName(value = "sub_task_id")
    private val subTaskId: String = ""

    @SerializedName(value = "task_id")
    private val taskId: String = ""

    fun getTaskId(): String {
        return taskId
    }

    @SerializedName(value = "task_type")
    private val taskType: String = ""

    @SerializedName(value = "webhook_id")
    private var webhookId: Int = 0

    override fun toString(): String {
        return "PushDataBi(logId='$logId', taskId='$taskId', subTaskId='$subTaskId', webhookId=$webhookId, taskType='$taskType', logStr='$logStr')"
    }

}
