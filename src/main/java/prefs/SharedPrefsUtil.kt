package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences access by (context, file, key). SpUtil and SpUtils callers use the same
 * members.
 */
object SharedPrefsUtil {
    @JvmStatic
    fun getSharedPreferences(context: Context?, file: String): SharedPreferences =
        context!!.getSharedPreferences(file, Context.MODE_PRIVATE)

    @JvmStatic
    fun getPrefs(context: Context?, file: String) = getSharedPreferences(context, file)

    @JvmStatic
    fun getPreferences(context: Context?, file: String) = getSharedPreferences(context, file)

    private fun edit(context: Context?, file: String, block: SharedPreferences.Editor.() -> Unit) =
        getSharedPreferences(context, file).edit().apply(block).apply()

    @JvmStatic
    fun getBoolean(context: Context?, file: String, key: String, default: Boolean) =
        getSharedPreferences(context, file).getBoolean(key, default)

    @JvmStatic
    fun putBoolean(context: Context?, file: String, key: String, value: Boolean) =
        edit(context, file) { putBoolean(key, value) }

    @JvmStatic
    fun getString(context: Context?, file: String, key: String, default: String): String =
        getSharedPreferences(context, file).getString(key, default) ?: default

    @JvmStatic
    fun putString(context: Context?, file: String, key: String, value: String?) =
        edit(context, file) { putString(key, value) }

    @JvmStatic
    fun getInt(context: Context?, file: String, key: String, default: Int) =
        getSharedPreferences(context, file).getInt(key, default)

    @JvmStatic
    fun getInteger(context: Context?, file: String, key: String, default: Int) = getInt(context, file, key, default)

    @JvmStatic
    fun putInt(context: Context?, file: String, key: String, value: Int) =
        edit(context, file) { putInt(key, value) }

    @JvmStatic
    fun getLong(context: Context?, file: String, key: String, default: Long) =
        getSharedPreferences(context, file).getLong(key, default)

    @JvmStatic
    fun putLong(context: Context?, file: String, key: String, value: Long) =
        edit(context, file) { putLong(key, value) }

    @JvmStatic
    fun getStringSet(context: Context?, file: String, key: String, default: Set<String>): Set<String> =
        getSharedPreferences(context, file).getStringSet(key, default) ?: default

    @JvmStatic
    fun putStringSet(context: Context?, file: String, key: String, value: Set<String>) =
        edit(context, file) { putStringSet(key, value) }

    @JvmStatic
    fun remove(context: Context?, file: String, key: String) = edit(context, file) { remove(key) }

    /** Removes the one key, like [remove]. */
    @JvmStatic
    fun clear(context: Context?, file: String, key: String) = remove(context, file, key)

    /** Reads a Boolean, Int, Long, Float, String or Set<String>, by the type of [default]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(context: Context?, file: String, key: String, default: T): T {
        val sp = getSharedPreferences(context, file)
        return when (default) {
            is Boolean -> sp.getBoolean(key, default)
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            is String -> sp.getString(key, default) ?: default
            is Set<*> -> sp.getStringSet(key, default as Set<String>) ?: default
            else -> throw IllegalArgumentException("unsupported type: ${default.javaClass}")
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> put(context: Context?, file: String, key: String, value: T) = edit(context, file) {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("unsupported type: ${value.javaClass}")
        }
    }
}
