package com.galtenor.kxqp.util

import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** Builds the parameter payloads the app sends with its requests. */
class RequestParamsBuilder private constructor() {
    private val gson = Gson()

    /** The params as a JSON string: a JSONObject as it is, any other object through Gson. */
    fun buildJsonString(params: Any): String =
        if (params is JSONObject) params.toString() else gson.toJson(params)

    companion object {
        @JvmStatic
        val instance = RequestParamsBuilder()

        /** [url] with each of [params] appended as a query parameter. */
        @JvmStatic
        fun buildUrlWithParams(params: Map<String, String>, url: String): String =
            url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString()
    }
}
