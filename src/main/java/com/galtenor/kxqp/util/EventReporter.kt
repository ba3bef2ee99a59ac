package com.galtenor.kxqp.util

import analytics.Analytics
import android.content.Context

/** BI events (name and parameters), sent through [Analytics]. */
object EventReporter {
    @JvmStatic
    @JvmOverloads
    fun report(context: Context?, name: String, params: Map<String, Any?> = emptyMap()) =
        Analytics.logEvent(name) { params }

    @JvmStatic
    fun reportEvent(context: Context?, name: String, params: Map<String, Any?>) = report(context, name, params)

    @JvmStatic
    fun track(context: Context?, name: String, params: Map<String, Any?>) = report(context, name, params)

    @JvmStatic
    fun trackEvent(context: Context?, name: String, params: Map<String, Any?>) = report(context, name, params)

    @JvmStatic
    @JvmOverloads
    fun logSimpleEvent(context: Context?, name: String, params: Map<String, Any?> = emptyMap()) =
        report(context, name, params)

    /** The event with lazily built parameters (the [Analytics] shape). */
    @JvmStatic
    fun report(name: String, params: () -> Map<String, Any?>) = Analytics.logEvent(name, params)
}
