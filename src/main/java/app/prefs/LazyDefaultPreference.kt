/*
 * Keeps the value in memory and sends each change to ValueObservable listeners. The reset method
 * stores a fresh supplier result through the same path.
 */
package app.prefs

import observable.ValueObservable

/**
 * 当前值等于默认值时通过 supplier 重新获取值的偏好设置。
 */
class LazyDefaultPreference<T>(
    override val defaultValue: T,
    private val supplier: () -> T
) : ValueObservable<T>(), Preference<T> {
    private var current = defaultValue

    fun setValue(value: T) {
        if (value != current) {
            current = value
            notifyChanged(value)
        }
    }

    fun reset() {
        setValue(supplier())
    }

    override val value: T
        get() {
            if (current == defaultValue) {
                // Assigned without notifyChanged, so listeners are not told about a value supplied
                // here.
                current = supplier()
            }
            return current
        }
}
