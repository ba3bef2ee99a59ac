package extensions

import org.json.JSONObject

/** true/false for a Boolean, a non-zero number or the text "true"/"1"; null for anything else. */
fun Any?.asBoolean(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> equals("true", ignoreCase = true) || this == "1"
    else -> null
}

fun Boolean?.isNotTrue(): Boolean = this != true

/** 1 for true, 0 for false. */
fun Boolean.toJsonValue(): Any = if (this) 1 else 0

fun Map<String, Any?>.toJsonObject() = JSONObject(this)
