/*
 * Holds a value only in memory and passes each differing value to ValueObservable listeners; equal
 * values are ignored.
 */
package app.prefs

import observable.ValueObservable

class MemoryPreference<T>(
    override val defaultValue: T
) : ValueObservable<T>(), Preference<T> {
    private var current = defaultValue

    fun setValue(value: T) {
        if (value != current) {
            current = value
            notifyChanged(value)
        }
    }

    override val value: T get() = current
}
