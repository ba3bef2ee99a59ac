package b2

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners of two-argument events; notifyListeners calls each one in the order added. */
open class ListenerList<A, B> {
    private val listeners = CopyOnWriteArrayList<(A, B) -> Unit>()

    fun add(listener: (A, B) -> Unit) {
        listeners.add(listener)
    }

    fun notifyListeners(a: A, b: B) = listeners.forEach { it(a, b) }
}
