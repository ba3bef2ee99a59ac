package com.galtenor.kxqp.util

import annotations.GsonIgnore
import annotations.GsonSkip
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

object JsonUtil {
    private val plainGson: Gson = GsonBuilder().create()
    /**
     * Leaves out fields annotated GsonIgnore or GsonSkip. plainGson, used by every other helper
     * here, keeps them.
     */
    private val adapterGson: Gson = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>?): Boolean = false

        override fun shouldSkipField(f: FieldAttributes?): Boolean = f?.getAnnotation(GsonIgnore::class.java) != null
    }).addDeserializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>?): Boolean = false

        override fun shouldSkipField(f: FieldAttributes?): Boolean = f?.getAnnotation(GsonSkip::class.java) != null
    }).create()

    /**
     * Only JsonSyntaxException is caught and turned into null. Other exceptions reach the caller.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, classOfT: Class<T>?): T? =
        try {
            plainGson.fromJson(json, classOfT)
        } catch (error: JsonSyntaxException) {
            error.printStackTrace()
            null
        }

    @JvmStatic
    fun <T> fromJsonType(json: String?, typeOfT: Type?): T? =
        try {
            plainGson.fromJson<T>(json, typeOfT)
        } catch (error: JsonSyntaxException) {
            error.printStackTrace()
            null
        }

    @JvmStatic
    fun toJsonObject(src: Any?): JSONObject? =
        try {
            // Serializes with Gson and then reparses. Output that is not a JSON object, such as
            // for null or a list, returns null.
            JSONObject(plainGson.toJson(src))
        } catch (error: JSONException) {
            error.printStackTrace()
            null
        }

    @JvmStatic
    fun toJsonString(src: Any?): String = plainGson.toJson(src)

    fun getGson(): Gson = plainGson

    fun getAdapterGson(): Gson = adapterGson

    fun toJsonArray(src: Any?): JSONArray? =
        try {
            JSONArray(plainGson.toJson(src))
        } catch (error: JSONException) {
            error.printStackTrace()
            null
        }
}
