package app.billing.sku

/** How a sku is sold: at its plain price, after a free trial, or at a discount. */
enum class OfferType {
    NORMAL,
    FREE_TRIAL,
    DISCOUNT,
}
