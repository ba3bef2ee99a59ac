package d3

import analytics.Analytics

/** Reports that the user's VIP subscription was found expired. */
object ExpireTracker {
    fun track() = Analytics.logEvent("vip_expired")
}
