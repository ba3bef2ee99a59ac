package app.push

import android.content.Context
import com.galtenor.kxqp.push.model.PushData

/** Acts on a tapped push of the types it [matches]. */
abstract class PushHandler {
    abstract fun matches(context: Context, data: PushData): Boolean

    abstract fun execute(context: Context, data: PushData)

    /** Handles the push; false when nothing was done with it. */
    open fun handle(context: Context, data: PushData): Boolean {
        execute(context, data)
        return true
    }

    companion object {
        val registry: PushHandlerRegistry get() = PushHandlerRegistry
    }
}
