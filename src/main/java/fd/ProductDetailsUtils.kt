package fd

import com.android.billingclient.api.ProductDetails

/** The first offer of a subscription: its first pricing phase and its tag. */
object ProductDetailsUtils {
    private fun firstOffer(details: ProductDetails) = details.subscriptionOfferDetails?.firstOrNull()

    /** The price paid first (0 during a free trial), or null when the product has no offer. */
    fun getPricingPhase(details: ProductDetails) = firstOffer(details)?.pricingPhases?.pricingPhaseList?.firstOrNull()

    fun getOfferTag(details: ProductDetails) = firstOffer(details)?.offerTags?.firstOrNull()
}
