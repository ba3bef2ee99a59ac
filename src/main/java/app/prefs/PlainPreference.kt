/*
 * Holds a value in memory with no persistence and no change notification.
 */
package app.prefs

class PlainPreference<T>(
    override val defaultValue: T
) : Preference<T> {
    private var current = defaultValue

    fun setValue(value: T) {
        if (value != current) {
            current = value
        }
    }

    override val value: T get() = current
}
