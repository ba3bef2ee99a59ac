/*
 * Caches one SharedPreferences key in memory from construction and writes changed values through
 * SharedPrefsUtil, without notifications.
 */
package app.prefs

import android.content.Context
import prefs.SharedPrefsUtil

class SharedPreference<T : Any>(
    private val context: Context,
    private val spFileName: String,
    private val key: String,
    override val defaultValue: T
) : Preference<T> {
    private var current = SharedPrefsUtil.get(context, spFileName, key, defaultValue)

    fun setValue(newValue: T) {
        if (newValue != current) {
            current = newValue
            SharedPrefsUtil.put(context, spFileName, key, newValue)
        }
    }

    fun reset() {
        setValue(defaultValue)
        // Runs after setValue, which may have just written the default, so the key ends up removed
        // instead of stored.
        SharedPrefsUtil.remove(context, spFileName, key)
    }

    override val value: T get() = current
}
