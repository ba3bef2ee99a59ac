package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.content.Context

/** Launch tokens kept per clone ("<type>_<rest>"); an empty string when a clone has none. */
class AppTokenStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("app_token_store", Context.MODE_PRIVATE)

    fun getToken(uid: Int, pkg: String?): String = prefs.getString("$uid:$pkg", "") ?: ""

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppTokenStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppTokenStore =
            instance ?: AppTokenStore(context.applicationContext ?: context).also { instance = it }

        /** The type is the number before the first '_' of the token; 0 when there is none. */
        @JvmStatic
        fun parseType(token: String): Int = token.substringBefore('_').toIntOrNull() ?: 0
    }
}
