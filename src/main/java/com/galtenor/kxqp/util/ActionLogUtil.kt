package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * The action log of the clones: by which path (token type: 2 recommended tile, 3/6 add page,
 * 8 one-tap clone...) each package came in. The first path of a package is its "path", a later
 * one its "path1"; 0 means none is recorded.
 */
class ActionLogUtil private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("action_log", Context.MODE_PRIVATE)

    fun hasToken(uid: Int, pkg: String?): Boolean = prefs.contains("path_$pkg")

    fun getPathValue(uid: Int, pkg: String?): Int = prefs.getInt("path_$pkg", 0)

    fun getPath1Value(uid: Int, pkg: String?): Int = prefs.getInt("path1_$pkg", 0)

    private fun record(pkg: String, type: Int) {
        val key = if (prefs.contains("path_$pkg")) "path1_$pkg" else "path_$pkg"
        prefs.edit().putInt(key, type).apply()
    }

    companion object {
        /** Token type of the current action. */
        @Volatile
        private var currentTokenType = 0

        /** Records made before the log was opened, written once it is. */
        private val pending = LinkedHashMap<String, Int>()

        @SuppressLint("StaticFieldLeak")
        private var instance: ActionLogUtil? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ActionLogUtil =
            instance ?: ActionLogUtil(context.applicationContext ?: context).also { log ->
                instance = log
                pending.forEach { (pkg, type) -> log.record(pkg, type) }
                pending.clear()
            }

        @JvmStatic
        fun setTokenType(type: Int) {
            currentTokenType = type
        }

        /** The current action is about this package: it is recorded with the current token type. */
        @JvmStatic
        @Synchronized
        fun setPackageName(pkg: String?) {
            if (pkg.isNullOrEmpty()) return
            instance?.record(pkg, currentTokenType) ?: pending.put(pkg, currentTokenType)
        }
    }
}
