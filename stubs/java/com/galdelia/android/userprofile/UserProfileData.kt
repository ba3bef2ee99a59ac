// Stand-in for the Galdelia analytics SDK (com.galdelia.android): UserProfileData, the user's sessions and
// revenue, kept as JSON.
package com.galdelia.android.userprofile

import org.json.JSONObject

class UserProfileData {
    private var sessions = 0
    private var lastActive = 0L
    private var active = false
    private var iapRevenue = 0.0
    private var adRevenue = 0.0

    /** Goes on with the paused session if it paused less than [timeoutMs] ago, else starts a new one. */
    fun resumeOrStartSession(timeoutMs: Long) {
        val now = System.currentTimeMillis()
        if (!active && (sessions == 0 || now - lastActive > timeoutMs)) sessions++
        active = true
        lastActive = now
    }

    fun pauseSession() {
        active = false
        lastActive = System.currentTimeMillis()
    }

    fun endSession() {
        active = false
        lastActive = 0L
    }

    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double) {
        iapRevenue += revenue
    }

    fun recordILRDRevenue(network: String?, revenueUSD: Double) {
        adRevenue += revenueUSD
    }

    fun toDictionary(): Map<String, Any> = mapOf("sessions" to sessions, "iap_revenue" to iapRevenue, "ad_revenue" to adRevenue)

    fun toScalarMap() = toDictionary().mapValues { it.value.toString() }

    fun toJson() = JSONObject(toDictionary()).put("last_active", lastActive).toString()

    companion object {
        fun fromJson(json: String?) = UserProfileData().apply {
            runCatching {
                val o = JSONObject(json!!)
                sessions = o.optInt("sessions")
                lastActive = o.optLong("last_active")
                iapRevenue = o.optDouble("iap_revenue", 0.0)
                adRevenue = o.optDouble("ad_revenue", 0.0)
            }
        }
    }
}
