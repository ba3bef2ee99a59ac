package com.galtenor.kxqp.util

import analytics.Analytics
import android.app.Application
import android.os.SystemClock

/** Measures the start from config load until the start-up work is handed off, and logs it once. */
object StartupTracker {
    private var startedAt = 0L

    fun start(app: Application) {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        if (startedAt == 0L) return
        val cost = SystemClock.elapsedRealtime() - startedAt
        startedAt = 0L
        Analytics.logEvent("da_startup_time") { mapOf("cost" to cost) }
    }
}
