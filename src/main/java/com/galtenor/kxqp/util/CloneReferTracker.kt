package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.content.Context

/** Remembers where each clone (user id + package) was added from, e.g. "one_tap_first". */
class CloneReferTracker private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("clone_refer", Context.MODE_PRIVATE)

    fun record(uid: Int, pkg: String, refer: String) {
        prefs.edit().putString("$uid:$pkg", refer).apply()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CloneReferTracker? = null

        @JvmStatic
        fun getInstance(context: Context): CloneReferTracker =
            instance ?: synchronized(this) {
                instance ?: CloneReferTracker(context.applicationContext ?: context).also { instance = it }
            }
    }
}
