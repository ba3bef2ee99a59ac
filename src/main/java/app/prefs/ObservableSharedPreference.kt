/*
 * Mirrors one SharedPreferences key in memory and loads it once at construction through
 * SharedPrefsUtil.get, so later external edits are not seen. A changed value updates memory, is
 * written through SharedPrefsUtil, and then reaches ValueObservable listeners.
 */
package app.prefs

import android.content.Context
import observable.ValueObservable
import prefs.SharedPrefsUtil

class ObservableSharedPreference<T : Any>(
    private val context: Context,
    private val spFileName: String,
    private val key: String,
    override val defaultValue: T
) : ValueObservable<T>(), Preference<T> {
    private var current = SharedPrefsUtil.get(context, spFileName, key, defaultValue)

    override val value: T get() = current

    fun setValue(newValue: T) {
        if (newValue != current) {
            current = newValue
            SharedPrefsUtil.put(context, spFileName, key, newValue)
            notifyChanged(newValue)
        }
    }
}
