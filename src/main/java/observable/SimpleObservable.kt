package observable

import java.util.concurrent.CopyOnWriteArrayList

/** Observers are told that something changed, with no value; they read it themselves. */
open class SimpleObservable {
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    fun observe(observer: () -> Unit) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    protected fun notifyChanged() = observers.forEach { it() }
}
