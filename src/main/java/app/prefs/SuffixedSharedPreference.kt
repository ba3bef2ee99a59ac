/*
 * Reads and writes a family of SharedPreferences keys formed by appending a suffix to the base
 * key. Each loaded or written value is cached in a concurrent map, so key "volume" with suffix "2"
 * reads "volume2" once.
 */
package app.prefs

import android.content.Context
import prefs.SharedPrefsUtil
import java.util.concurrent.ConcurrentHashMap

class SuffixedSharedPreference<T : Any>(
    private val context: Context,
    private val spFileName: String,
    private val key: String,
    private val defaultValue: T
) {
    private var suffixCache = ConcurrentHashMap<String, T>()

    fun valueFor(suffix: String): T {
        suffixCache[key + suffix]?.let {
            return it
        }
        val value = SharedPrefsUtil.get(context, spFileName, key + suffix, defaultValue)
        suffixCache[key + suffix] = value
        return value
    }

    fun setValueFor(suffix: String, value: T) {
        // Comparing through valueFor loads the stored value first, so an unchanged value causes no
        // write.
        if (value != valueFor(suffix)) {
            suffixCache[key + suffix] = value
            SharedPrefsUtil.put(context, spFileName, key + suffix, value)
        }
    }
}
