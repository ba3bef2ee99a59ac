package converter

import android.util.Log
import java.lang.reflect.Type

/** JSON both ways, writing each body sent and received to the log. */
object LogConverterFactory : BodyConverterFactory("application/json; charset=UTF-8") {
    override fun encode(value: Any): String = super.encode(value).also { Log.d("LogConverter", "request: $it") }

    override fun decode(text: String, type: Type): Any? {
        Log.d("LogConverter", "response: $text")
        return super.decode(text, type)
    }
}
