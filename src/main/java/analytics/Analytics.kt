package analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import common.appContext

/**
 * The "da_*" event log, sent to Firebase Analytics. Parameters come from a function, called only
 * when the event is logged. [instance] and [tracker] are this object.
 */
object Analytics {
    private const val TAG = "Analytics"
    private val userProperties = LinkedHashMap<String, Any?>()

    @JvmStatic
    val instance get() = this

    @JvmStatic
    val tracker get() = this

    private val firebase: FirebaseAnalytics?
        get() = appContext()?.let { runCatching { FirebaseAnalytics.getInstance(it) }.getOrNull() }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: (() -> Map<out String?, Any?>)? = null) {
        val map = params?.invoke().orEmpty()
        Log.d(TAG, "$name $map")
        val bundle = Bundle()
        map.forEach { (k, v) ->
            when (v) {
                null -> {}
                is Int, is Long, is Short, is Byte -> bundle.putLong(k.toString(), (v as Number).toLong())
                is Number -> bundle.putDouble(k.toString(), v.toDouble())
                else -> bundle.putString(k.toString(), v.toString())
            }
        }
        runCatching { firebase?.logEvent(name, bundle) }
    }

    @JvmStatic
    @JvmOverloads
    fun log(name: String, params: (() -> Map<out String?, Any?>)? = null) = logEvent(name, params)

    @JvmStatic
    @JvmOverloads
    fun track(name: String, params: (() -> Map<out String?, Any?>)? = null) = logEvent(name, params)

    @JvmStatic
    @JvmOverloads
    fun trackEvent(name: String, params: (() -> Map<out String?, Any?>)? = null) = logEvent(name, params)

    /** Logs the event whose name [name] gives. */
    fun trackEvent(name: () -> String) = logEvent(name())

    @JvmStatic
    @JvmOverloads
    fun report(name: String, params: (() -> Map<out String?, Any?>)? = null) = logEvent(name, params)

    @JvmStatic
    @JvmOverloads
    fun reportEvent(name: String, params: (() -> Map<out String?, Any?>)? = null) = logEvent(name, params)

    @JvmStatic
    fun trackLazy(name: String, params: () -> Map<out String?, Any?>) = logEvent(name, params)

    @JvmStatic
    fun logEventLazy(name: String, params: () -> Map<out String?, Any?>) = logEvent(name, params)

    @JvmStatic
    fun logWithSupplier(name: String, params: () -> Map<out String?, Any?>) = logEvent(name, params)

    @JvmStatic
    fun logEventWithParams(name: String, params: () -> Map<out String?, Any?>) = logEvent(name, params)

    @JvmStatic
    fun logClick(name: String) = logEvent(name)

    @JvmStatic
    fun logPage(name: String) = logEvent(name)

    /** Runs [block], e.g. one that logs events; an exception it throws is logged. */
    fun execute(block: () -> Unit) {
        runCatching(block).onFailure { Log.w(TAG, "execute", it) }
    }

    /** Keeps the properties until [commit]. */
    @JvmStatic
    fun putUserProperties(properties: Map<String, Any?>) {
        synchronized(userProperties) { userProperties.putAll(properties) }
    }

    /** Sets the properties kept by [putUserProperties] as Firebase user properties. */
    @JvmStatic
    fun commit() {
        val properties = synchronized(userProperties) { userProperties.toMap().also { userProperties.clear() } }
        Log.d(TAG, "user properties $properties")
        runCatching { firebase?.let { fa -> properties.forEach { (k, v) -> fa.setUserProperty(k, v?.toString()) } } }
    }
}
