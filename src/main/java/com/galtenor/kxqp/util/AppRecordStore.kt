package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.content.Context

/** Per-clone records (keyed by user id and package) kept in prefs. */
class AppRecordStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("app_record_store", Context.MODE_PRIVATE)

    /** Forgets every record of the clone. */
    fun remove(uid: Int, pkg: String?) {
        val prefix = "$uid:$pkg"
        val editor = prefs.edit()
        prefs.all.keys.filter { it == prefix || it.startsWith("$prefix:") }.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppRecordStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppRecordStore =
            instance ?: AppRecordStore(context.applicationContext ?: context).also { instance = it }
    }
}
