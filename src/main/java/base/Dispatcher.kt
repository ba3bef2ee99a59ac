package base

import java.util.concurrent.CopyOnWriteArrayList

/** Hands every dispatched pair to each registered callback, in the order they were added. */
open class Dispatcher<A, B> {

    private val callbacks = CopyOnWriteArrayList<(A, B) -> Unit>()

    /** The dispatcher itself, for callers that reach it through the object that extends it. */
    val instance: Dispatcher<A, B> get() = this

    fun addCallback(callback: (A, B) -> Unit) {
        callbacks.add(callback)
    }

    fun dispatch(first: A, second: B) {
        for (callback in callbacks) callback(first, second)
    }
}
