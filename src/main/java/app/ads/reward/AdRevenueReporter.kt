package app.ads.reward

import analytics.Analytics
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.rewarded.RewardedAd

/** Reports what one AdMob rewarded impression earned. */
object AdRevenueReporter {
    fun report(revenue: Double, adValue: AdValue, ad: RewardedAd) =
        Analytics.logEvent("da_ad_revenue") { mapOf("network" to "admob", "format" to "rewarded", "revenue" to revenue, "micros" to adValue.valueMicros) }
}

/** What AdMob answered for the ad, kept with AdInfo/AdShowInfo. */
fun RewardedAd.toAdSource(): Any? = responseInfo
