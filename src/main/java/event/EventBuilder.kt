package event

import android.content.Context
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.multiaccount.BuildConfig
import common.CoroutineLauncher

/**
 * Statistics events: an id (also key1), a type (also key2, flag, action), a JSON parameter string
 * (also extra) and a few more fields. [Event.send] hands the built event to [EventReporter] under
 * the name "event_<id>".
 */
object EventBuilder {
    @JvmStatic
    fun getInstance() = this

    @JvmStatic
    fun instance() = this

    @JvmStatic
    fun create() = Builder()

    @JvmStatic
    fun newEvent() = Builder()

    fun newBuilder() = Builder()

    class Builder {
        private val fields = LinkedHashMap<String, Any?>()
        private var delayMs = 0L

        private fun put(key: String, value: Any?) = apply { fields[key] = value }

        fun setName(name: String) = put("name", name)
        fun setDescription(description: String) = setName(description)
        fun setDesc(description: String) = setName(description)
        fun event(name: Any) = setName(name.toString())

        fun setEventId(id: Int) = put("event_id", id)
        fun setId(id: Int) = setEventId(id)
        fun eventId(id: Int) = setEventId(id)
        fun id(id: Int) = setEventId(id)
        fun withId(id: Int) = setEventId(id)
        fun setKey1(id: Int) = setEventId(id)

        fun setType(type: Int) = put("type", type)
        fun withType(type: Int) = setType(type)
        fun setKey2(type: Int) = setType(type)
        fun setFlag(type: Int) = setType(type)
        fun setAction(type: Int) = setType(type)
        fun action(type: Int) = setType(type)

        fun setParams(params: String) = put("params", params)
        fun params(params: String) = setParams(params)
        fun withParams(params: String) = setParams(params)
        fun setExtra(params: String) = setParams(params)

        fun setSourceId(id: Int) = put("source_id", id)
        fun setPath(path: Any) = put("path", path)
        fun setValue(value: Any) = put("value", value)
        fun setTimeout(ms: Int) = put("timeout", ms)
        fun setRetryCount(count: Int) = put("retry_count", count)

        /** Time and app version. */
        fun withDefaults() = put("time", System.currentTimeMillis()).put("version_code", BuildConfig.VERSION_CODE)
        fun withCommonFields() = withDefaults()

        /** Sending waits this long, unless [setImmediate]. */
        fun setDelay(ms: Long) = apply { delayMs = ms }
        fun setImmediate(immediate: Boolean = true) = apply { if (immediate) delayMs = 0 }

        fun build() = Event(fields.toMap(), delayMs)

        fun send(context: Context?) = build().send(context)
        fun sendNow(context: Context?) = setImmediate().send(context)
        fun report(context: Context?) = send(context)
        fun upload(context: Context?) = send(context)
    }

    data class Event(val fields: Map<String, Any?>, val delayMs: Long = 0) {
        val name get() = "event_${fields["event_id"] ?: 0}"

        fun withId(id: Int) = copy(fields = fields + ("event_id" to id))
        fun withType(type: Int) = copy(fields = fields + ("type" to type))
        fun withParams(params: String) = copy(fields = fields + ("params" to params))

        fun send(context: Context?) {
            if (delayMs <= 0) EventReporter.report(context, name, fields)
            else CoroutineLauncher.launchDelayed(delayMs) { EventReporter.report(context, name, fields) }
        }

        fun report(context: Context?) = send(context)
        fun upload(context: Context?) = send(context)
        fun show(context: Context?) = send(context)
    }
}
