/*
 * Holds a fixed, lazily built list of ProductSku entries and answers two questions from it: which
 * product id to offer for a billing period and offer type, and which numeric tier a purchased
 * product id belongs to. productIdFor reads the stored country and maps it to a tier through
 * CountryTiers, and it prefers tier-restricted DEFAULT entries. The per-period id properties cache
 * its answers. The per-period id lists filter the same entries by ProductSku predicates, and
 * tierOf checks an id against name patterns and those lists in a fixed order.
 */
package app.billing.sku

import com.galtenor.kxqp.datastore.DataStore
import settings.CountryTiers

object ProductCatalog {
    private val skus: List<ProductSku> by lazy { buildSkus() }

    private fun buildSkus(): List<ProductSku> {
        // Tier-limited entries sit at the end so the fallback pass in productIdFor, which ignores
        // countryTier, reaches the unrestricted DEFAULT entry of each period and type first;
        // moving them up would hand them to every country.
        return listOf(
            ProductSku(BillingPeriod.MONTHLY, "com.galtenor.multiaccount.product.m1", defaultType = DefaultType.DEFAULT),
            ProductSku(BillingPeriod.MONTHLY, "com.galtenor.multiaccount.product0"),
            ProductSku(BillingPeriod.MONTHLY, "com.galtenor.multiaccount.subs.bf.m", OfferType.DISCOUNT),
            ProductSku(BillingPeriod.MONTHLY, "com.galtenor.multiaccount.subs_m_day3", OfferType.FREE_TRIAL, DefaultType.DEFAULT),
            ProductSku(BillingPeriod.MONTHLY, "com.galtenor.multiaccount.subs_m_0", OfferType.FREE_TRIAL),

            ProductSku(BillingPeriod.QUARTERLY, "com.galtenor.multiaccount.subs_q_16.99", defaultType = DefaultType.DEFAULT),

            ProductSku(BillingPeriod.YEARLY, "com.galtenor.multiaccount.product.y1", defaultType = DefaultType.DEFAULT),
            ProductSku(BillingPeriod.YEARLY, "com.galtenor.multiaccount.product1"),
            ProductSku(BillingPeriod.YEARLY, "com.galtenor.multiaccount.subs.bf.y", OfferType.DISCOUNT),
            ProductSku(BillingPeriod.YEARLY, "com.galtenor.multiaccount.subs_y_day3", OfferType.FREE_TRIAL),
            ProductSku(BillingPeriod.YEARLY, "com.galtenor.multiaccount.subs_y.eo.39.99", OfferType.DISCOUNT),

            // skus limited to country tiers T3 and T4
            ProductSku(BillingPeriod.YEARLY, "id.2a.t3.sx_y_37.99", defaultType = DefaultType.DEFAULT, countryTier = listOf("T3", "T4")),
            ProductSku(BillingPeriod.QUARTERLY, "id.2a.t3.sx_q_10.99", defaultType = DefaultType.DEFAULT, countryTier = listOf("T3", "T4")),
            ProductSku(BillingPeriod.MONTHLY, "id.2a.t3.sx_m_3.99", defaultType = DefaultType.DEFAULT, countryTier = listOf("T3", "T4")),
            ProductSku(
                BillingPeriod.MONTHLY,
                "id.2a.t3.sx_m_day3_3.99",
                OfferType.FREE_TRIAL,
                DefaultType.DEFAULT,
                listOf("T3", "T4")
            ),

        )
    }

    // default product id, and filter by user country
    val weeklyNormalId by lazy { productIdFor(BillingPeriod.WEEKLY, OfferType.NORMAL) }
    /**
     * Each id is computed once on first read and then kept, so it reflects the country stored at
     * that moment; for example monthlyNormalId is the id.2a.t3.sx_m_3.99 id for a T3 or T4 user
     * and the product.m1 id otherwise, while weeklyNormalId is "" since no entry is weekly.
     */
    val monthlyNormalId by lazy { productIdFor(BillingPeriod.MONTHLY, OfferType.NORMAL) }
    val quarterlyNormalId by lazy { productIdFor(BillingPeriod.QUARTERLY, OfferType.NORMAL) }
    val yearlyNormalId by lazy { productIdFor(BillingPeriod.YEARLY, OfferType.NORMAL) }
    val weeklyTrialId by lazy { productIdFor(BillingPeriod.WEEKLY, OfferType.FREE_TRIAL) }
    val monthlyTrialId by lazy { productIdFor(BillingPeriod.MONTHLY, OfferType.FREE_TRIAL) }
    val quarterlyTrialId by lazy { productIdFor(BillingPeriod.QUARTERLY, OfferType.FREE_TRIAL) }
    val yearlyTrialId by lazy { productIdFor(BillingPeriod.YEARLY, OfferType.FREE_TRIAL) }

    private val normalSkuIds by lazy { skus.filter { it.isNormal() }.map { it.productId } }
    /**
     * Unlike the single ids, these lists ignore DefaultType and countryTier, so
     * monthlyNormalSkuIds holds the product.m1, product0 and sx_m_3.99 ids; the weekly lists are
     * empty.
     */
    val weeklyNormalSkuIds by lazy { skus.filter { it.isWeeklyNormal() }.map { it.productId } }
    val monthlyNormalSkuIds by lazy { skus.filter { it.isMonthlyNormal() }.map { it.productId } }
    val quarterlyNormalSkuIds by lazy { skus.filter { it.isQuarterlyNormal() }.map { it.productId } }
    val yearlyNormalSkuIds by lazy { skus.filter { it.isYearlyNormal() }.map { it.productId } }
    val trialSkuIds by lazy { skus.filter { it.isFreeTrial() }.map { it.productId } }
    val weeklyTrialSkuIds by lazy { skus.filter { it.isWeeklyFreeTrial() }.map { it.productId } }
    val monthlyTrialSkuIds by lazy { skus.filter { it.isMonthlyFreeTrial() }.map { it.productId } }
    val quarterlyTrialSkuIds by lazy { skus.filter { it.isQuarterlyFreeTrial() }.map { it.productId } }
    val yearlyTrialSkuIds by lazy { skus.filter { it.isYearlyFreeTrial() }.map { it.productId } }

    /**
     * Prefers a DEFAULT sku whose countryTier holds the user's tier, then the first DEFAULT sku of
     * that period and type, else "". Example: a T3 monthly trial gives "id.2a.t3.sx_m_day3_3.99"
     * and other tiers get "com.galtenor.multiaccount.subs_m_day3". Yearly trial and every
     * weekly or quarterly-trial lookup have no DEFAULT entry, so they give "".
     */
    fun productIdFor(period: BillingPeriod, type: OfferType): String {
        // Read on every call, so direct callers of productIdFor see the current stored country,
        // unlike the cached lazy ids above.
        val countryCode = CountryTiers.fromCountry(DataStore.getCountry())
        // An entry with an empty countryTier never passes this first check, so only tier-limited
        // entries can be picked here.
        return skus.firstOrNull {
            it.countryTier.contains(countryCode) && it.isDefault() && it.period == period && it.type == type
        }?.productId ?: skus.firstOrNull {
            it.isDefault() && it.period == period && it.type == type
        }?.productId ?: ""
    }

    /**
     * tier 8: weekly normal sku
     * tier 1: monthly normal sku
     * tier 2: quarterly normal sku
     * tier 3: yearly normal sku
     * tier 4: week trial sku
     * tier 5: month trial sku
     * tier 6: quarter trial sku
     * tier 7: year trial sku
     * tier 9: product id containing "_d_"
     * tier 0: new sku or unknown sku
     */
    fun tierOf(productId: String?): Int {
        // Branches are tried top to bottom and the first hit wins, so the trial checks must come
        // before the plain period checks: "subs_m_day3" also contains "_m_" and would otherwise
        // give 1.
        return when {
            productId == null -> 0
            productId.contains("_w_day") || productId in weeklyTrialSkuIds -> 4
            // The list test catches trial ids without the day pattern: "subs_m_0" has no "_m_day"
            // but is in monthlyTrialSkuIds, so it gives 5 before the "_m_" branch is reached.
            productId.contains("_m_day") || productId in monthlyTrialSkuIds -> 5
            productId.contains("_q_day") || productId in quarterlyTrialSkuIds -> 6
            productId.contains("_y_day") || productId in yearlyTrialSkuIds -> 7
            productId.contains("_w_") || productId in weeklyNormalSkuIds -> 8
            productId.contains("_m_") || productId in monthlyNormalSkuIds -> 1
            productId.contains("_q_") || productId in quarterlyNormalSkuIds -> 2
            productId.contains("_y_") || productId in yearlyNormalSkuIds -> 3
            // Reached only when no period pattern or list matched, so an id holding both "_d_" and
            // "_y_" gives 3; discount ids such as "subs.bf.m" match nothing here and give 0.
            productId.contains("_d_") -> 9
            else -> 0
        }
    }
}
