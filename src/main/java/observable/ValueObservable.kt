package observable

import java.util.concurrent.CopyOnWriteArrayList

/** Observers get each new value. */
open class ValueObservable<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    fun observe(observer: (T) -> Unit) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    protected fun notifyChanged(value: T) = observers.forEach { it(value) }
}
