package app.push

import android.content.Context
import com.galtenor.kxqp.push.model.PushData

/** The push handlers the Application registers; the first that matches a push handles it. */
object PushHandlerRegistry {
    private var handlers: Lazy<List<PushHandler>> = lazyOf(emptyList())

    fun register(plugins: Lazy<List<PushHandler>>) {
        handlers = plugins
    }

    fun matches(context: Context, data: PushData): PushHandler =
        handlers.value.firstOrNull { it.matches(context, data) } ?: NoHandler

    /** A push no handler takes (unknown type): nothing is done with it. */
    private object NoHandler : PushHandler() {
        override fun matches(context: Context, data: PushData) = true
        override fun execute(context: Context, data: PushData) {}
        override fun handle(context: Context, data: PushData) = false
    }
}
