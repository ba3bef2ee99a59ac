/*
 * Holds a value in memory and calls notifyChanged with no argument each time setValue stores a
 * different value.
 */
package app.prefs

import observable.SimpleObservable

class CallbackPreference<T>(
    override val defaultValue: T
) : SimpleObservable(), Preference<T> {
    private var current = defaultValue

    fun setValue(value: T) {
        if (value != current) {
            current = value
            notifyChanged()
        }
    }

    override val value: T get() = current
}
