package com.galtenor.kxqp.util

import org.json.JSONObject

/** Report switches from the start-up config: `report_enable` (default on) and `report_interval` in seconds. */
object ReportConfig {
    @Volatile
    var reportEnabled = true
        private set

    @Volatile
    var reportIntervalSeconds = 0L
        private set

    fun applyConfig(config: JSONObject) {
        reportEnabled = config.optBoolean("report_enable", true)
        reportIntervalSeconds = config.optLong("report_interval", 0L)
    }
}
