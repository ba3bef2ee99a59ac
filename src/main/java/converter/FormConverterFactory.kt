package converter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Request bodies as a url-encoded form (one field per top-level key, nested values as their JSON
 * text); answers are read as JSON.
 */
object FormConverterFactory : BodyConverterFactory("application/x-www-form-urlencoded") {
    override fun encode(value: Any): String {
        val fields = if (value is JSONObject) value.keys().asSequence().associateWith { value.get(it).toString() }
        else gson.toJsonTree(value).let { if (it is JsonObject) it.entrySet().associate { (k, v) -> k to v.text() } else emptyMap() }
        return fields.entries.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
    }

    private fun JsonElement.text(): String = if (isJsonPrimitive) asString else toString()
}
