/*
 * Billing periods that ProductSku entries carry and ProductCatalog lookups match on.
 */
package app.billing.sku

enum class BillingPeriod {
    WEEKLY,
    MONTHLY,
    QUARTERLY,
    YEARLY,
    ERROR,
}
