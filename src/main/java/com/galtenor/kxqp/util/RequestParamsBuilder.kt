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

        /** [url] with the device's common parameters as its query; the request is signed on its way out. */
        @JvmStatic
        fun buildSignedUrl(context: Context, url: String): String = Uri.parse(url).buildUpon().apply {
            DataStore.urlParams().forEach { (key, value) -> appendQueryParameter(key, value) }
            appendQueryParameter("pkg", context.packageName)
        }.build().toString()
    }
}
