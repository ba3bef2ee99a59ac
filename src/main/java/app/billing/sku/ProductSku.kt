/*
 * Describes one catalog entry by period, product id, offer type, default flag and the country
 * tiers it is limited to; its predicates let ProductCatalog filter and pick entries.
 */
package app.billing.sku

data class ProductSku(
    val period: BillingPeriod,
    val productId: String,
    val type: OfferType = OfferType.NORMAL,
    val defaultType: DefaultType = DefaultType.OTHER,
    val countryTier: List<String> = emptyList() // e.g. T3, T4
) {
    fun isFreeTrial(): Boolean {
        return type == OfferType.FREE_TRIAL
    }

    /**
     * Entries built without a type count as NORMAL; DISCOUNT entries satisfy neither isNormal nor
     * isFreeTrial, so they fall outside every per-period list.
     */
    fun isNormal(): Boolean {
        return type == OfferType.NORMAL
    }

    fun isDefault(): Boolean {
        return defaultType == DefaultType.DEFAULT
    }

    fun isYearly(): Boolean {
        return period == BillingPeriod.YEARLY
    }

    fun isQuarterly(): Boolean {
        return period == BillingPeriod.QUARTERLY
    }

    fun isMonthly(): Boolean {
        return period == BillingPeriod.MONTHLY
    }

    fun isWeekly(): Boolean {
        return period == BillingPeriod.WEEKLY
    }

    /**
     * Each combined check pairs one offer type with one period and backs the matching
     * ProductCatalog id list.
     */
    fun isYearlyNormal(): Boolean {
        return isNormal() && isYearly()
    }

    fun isQuarterlyNormal(): Boolean {
        return isNormal() && isQuarterly()
    }

    fun isMonthlyNormal(): Boolean {
        return isNormal() && isMonthly()
    }

    fun isWeeklyNormal(): Boolean {
        return isNormal() && isWeekly()
    }

    fun isYearlyFreeTrial(): Boolean {
        return isFreeTrial() && isYearly()
    }

    fun isQuarterlyFreeTrial(): Boolean {
        return isFreeTrial() && isQuarterly()
    }

    fun isMonthlyFreeTrial(): Boolean {
        return isFreeTrial() && isMonthly()
    }

    fun isWeeklyFreeTrial(): Boolean {
        return isFreeTrial() && isWeekly()
    }
}
