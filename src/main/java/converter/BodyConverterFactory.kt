package converter

import com.google.gson.Gson
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Base of the app's converter factories. A request body is sent as text of [mediaType]: a String
 * or org.json value as it is, any other object as Gson JSON. A response is read as text: returned
 * as it is for String, else parsed by Gson into the declared type.
 */
open class BodyConverterFactory(mediaType: String) : Converter.Factory() {
    private val mediaType = mediaType.toMediaType()
    protected val gson = Gson()

    protected open fun encode(value: Any): String =
        if (value is String || value is JSONObject || value is JSONArray) value.toString() else gson.toJson(value)

    protected open fun decode(text: String, type: Type): Any? =
        if (type == String::class.java) text else gson.fromJson<Any?>(text, type)

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = Converter<Any, RequestBody> { encode(it).toRequestBody(mediaType) }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = Converter<ResponseBody, Any?> { body -> body.use { decode(it.string(), type) } }
}
