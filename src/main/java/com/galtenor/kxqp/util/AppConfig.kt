package com.galtenor.kxqp.util

import android.app.Application
import android.content.Context

/** The app key the start hands in, kept in the "app_config" preferences. */
object AppConfig {
    private const val FILE = "app_config"
    private lateinit var app: Application
    private var pendingKey = ""

    @Volatile
    var appKey: String = ""
        private set

    fun init(application: Application, key: String) {
        app = application
        pendingKey = key
    }

    /** Loads the stored key; the first load stores the key init() was given. */
    fun load() {
        val sp = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        appKey = sp.getString("app_key", null) ?: pendingKey.also { sp.edit().putString("app_key", it).apply() }
    }
}
