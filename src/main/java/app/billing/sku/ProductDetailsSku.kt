/*
 * Adapts a Play Billing ProductDetails to the ProductInfo accessors, reading every value once at
 * construction from the pricing phase that ProductDetailsUtils picks.
 */
package app.billing.sku

import com.android.billingclient.api.ProductDetails
import fd.ProductDetailsUtils
import common.ValueUtils

class ProductDetailsSku(private val productDetails: ProductDetails) : ProductInfo() {
    private val productId = productDetails.productId
    private val pricingPhase = ProductDetailsUtils.getPricingPhase(productDetails)
    private val formattedPrice = ValueUtils.orDefault(pricingPhase?.formattedPrice, "")
    private val priceAmountMicros = ValueUtils.orDefault(pricingPhase?.priceAmountMicros, 0L)
    private val priceCurrencyCode = ValueUtils.orDefault(pricingPhase?.priceCurrencyCode, "")
    private val offerTag = ProductDetailsUtils.getOfferTag(productDetails)
    /**
     * True only when a phase exists and its micros is exactly 0; with no phase, the defaulted 0 in
     * priceAmountMicros still leaves free false.
     */
    private val free = pricingPhase?.priceAmountMicros == 0L
    /**
     * Takes the last infinitely recurring phase of the first offer, the ongoing price that follows
     * any intro phases.
     */
    private val introPhase = productDetails.subscriptionOfferDetails
        ?.firstOrNull()?.pricingPhases?.pricingPhaseList
        ?.lastOrNull { it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING }
    /**
     * Must stay below the free field, which isFree() reads during construction; for a free product
     * the recurring price is shown, otherwise the main formatted price.
     */
    private val offerPrice = if (isFree()) ValueUtils.orDefault(introPhase?.formattedPrice, formattedPrice) else formattedPrice

    override fun getFormattedPrice() = formattedPrice
    override fun getPriceAmountMicros() = priceAmountMicros
    override fun getPriceCurrencyCode() = priceCurrencyCode
    override fun getProductId() = productId
    override fun getOfferPrice() = offerPrice
    override fun isFree() = free
    override fun getProductDetails() = productDetails
    fun getOfferTag() = offerTag
}
