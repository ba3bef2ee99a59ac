package com.galtenor.kxqp.util

import android.content.Context

/**
 * Tracking entry points; every call is a no-op.
 */
object AnalyticsTracker {

    /**
     * Arguments are ignored, so these calls need no setup or ordering.
     */
    fun init(context: Context) {
    }

    fun setUserToken(token: String) {
    }

    fun trackPurchase(platform: String, currency: String, revenue: Double) {
    }

    fun flush() {
    }
}
