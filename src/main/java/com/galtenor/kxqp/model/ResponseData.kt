package com.galtenor.kxqp.model

/**
 * Envelope of the app server's JSON answers; code 1 means success (the other codes are the
 * server's error codes, passed on by some callers).
 */
data class ResponseData<T>(var code: Int, var data: T) {
    fun isSuccess(): Boolean = code == 1

    /** The same test for callers that read it as a property. */
    @get:JvmName("successFlag")
    val isSuccess: Boolean get() = isSuccess()

    fun isSuccessWithData(): Boolean = isSuccess() && data != null
}
