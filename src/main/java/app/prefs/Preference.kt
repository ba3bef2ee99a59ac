/*
 * isChanged and isDefault compare the current value to the default with equals.
 */
package app.prefs

interface Preference<T> {
    fun readValue() = value

    val value: T

    val defaultValue: T

    fun isChanged() = value != defaultValue

    fun isDefault() = value == defaultValue
}
