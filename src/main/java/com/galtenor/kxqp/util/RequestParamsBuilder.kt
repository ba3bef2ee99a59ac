package com.galtenor.kxqp.util

import android.content.Context
import android.net.Uri
import com.galtenor.kxqp.datastore.DataStore
import com.google.gson.Gson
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

        /** The device's common parameters and the app package, for a request's query. */
        @JvmStatic
        fun buildCommonParams(context: Context): MutableMap<String, Any> =
            HashMap<String, Any>(DataStore.urlParams()).apply { put("pkg", context.packageName) }

        /** The device's common parameters and the app package, as a request body. */
        @JvmStatic
        fun buildBaseParams(context: Context): JSONObject = JSONObject(buildCommonParams(context) as Map<*, *>)

        /** [url] with the device's common parameters as its query; the request is signed on its way out. */
        @JvmStatic
        fun buildSignedUrl(context: Context, url: String): String = signUrl(url, buildCommonParams(context))

        /** [url] with [params] as its query; the request is signed on its way out (SignatureInterceptor). */
        @JvmStatic
        fun signUrl(url: String, params: Map<String, Any?>): String = Uri.parse(url).buildUpon().apply {
            params.forEach { (key, value) -> appendQueryParameter(key, value.toString()) }
        }.build().toString()
    }
}
