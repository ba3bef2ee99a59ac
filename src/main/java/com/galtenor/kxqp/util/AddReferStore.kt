package com.galtenor.kxqp.util

import android.content.Context
import android.content.SharedPreferences

/** Where each clone (by zone and package) was added from, kept in the "add_refer" preferences. */
class AddReferStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("add_refer", Context.MODE_PRIVATE)

    fun getRefer(uid: Int, pkg: String): String = prefs.getString("${uid}_$pkg", "").orEmpty()

    companion object {
        @Volatile
        private var instance: AddReferStore? = null

        @JvmStatic
        fun getInstance(context: Context): AddReferStore =
            instance ?: synchronized(this) { instance ?: AddReferStore(context.applicationContext).also { instance = it } }
    }
}
