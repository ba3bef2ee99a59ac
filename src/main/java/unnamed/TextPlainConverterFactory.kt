/*
 * Provides a Retrofit converter factory for String bodies and String replies sent as text/plain.
 */
package unnamed

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class TextPlainConverterFactory : Converter.Factory() {

    companion object {
        /**
         * Parsed once and reused for every request body.
         */
        private val TEXT_PLAIN = "text/plain".toMediaType()
        private fun createTextBody(s: String): RequestBody {
            return s.toRequestBody(TEXT_PLAIN)
        }
        private fun readText(body: ResponseBody): String {
            // Reads the whole reply into memory and closes it, decoding with the charset in
            // Content-Type or UTF-8 when none is given.
            return body.string()
        }
    }

    override fun requestBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // Matches only the exact String class. Returning null makes Retrofit try the next factory,
        // so registration order decides whether a JSON converter handles String instead.
        return if (type == String::class.java) Converter<String, RequestBody> { createTextBody(it) } else null
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Any type other than String falls through to later factories in the same way.
        return if (type == String::class.java) Converter<ResponseBody, String> { readText(it) } else null
    }
}
