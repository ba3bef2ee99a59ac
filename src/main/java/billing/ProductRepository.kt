package billing

import app.billing.sku.ProductCatalog
import app.billing.sku.ProductInfo
import app.prefs.VipStatusFlow
import com.galtenor.kxqp.model.ProductResponse
import com.galtenor.kxqp.pay.util.ProductConfigUtil

/** The VIP skus the pay pages offer, and the products last loaded from the store for them. */
class ProductRepository private constructor() {
    private var cachedProducts: List<ProductInfo> = emptyList()
    private var response: ProductResponse? = null

    /** The saved price group's sku of a period (the one saved at an earlier start before any), else the catalog's. */
    private fun skuOf(period: String, catalogId: String) = (response ?: ProductConfigUtil.getProductResponse())
        ?.groupResponse?.products?.firstOrNull { it.period == period }?.sku ?: catalogId

    fun getSkuIds(): List<String> = with(ProductCatalog) {
        listOf(skuOf("month", monthlyNormalId), skuOf("quarter", quarterlyNormalId), skuOf("annual", yearlyNormalId),
            monthlyTrialId, yearlyTrialId).filter { it.isNotEmpty() }
    }

    fun getCachedProducts() = cachedProducts

    fun cacheProducts(products: List<ProductInfo>) {
        cachedProducts = products
    }

    /** A new price group is in force: its skus are offered, the products loaded before belong to the old one. */
    fun save(response: ProductResponse) {
        this.response = response
        cachedProducts = emptyList()
    }

    private fun find(products: List<ProductInfo?>, productId: String) = products.firstOrNull { it != null && it.skuId == productId }

    fun getMonthlyProduct(products: List<ProductInfo?>) = find(products, skuOf("month", ProductCatalog.monthlyNormalId))

    fun getQuarterlyProduct(products: List<ProductInfo?>) = find(products, skuOf("quarter", ProductCatalog.quarterlyNormalId))

    fun getAnnualProduct(products: List<ProductInfo?>) = find(products, skuOf("annual", ProductCatalog.yearlyNormalId))

    fun getMonthlyTrialProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.monthlyTrialId)

    fun getYearlyTrialProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.yearlyTrialId)

    companion object {
        private val instance = ProductRepository()

        fun getInstance() = instance

        /** The product id of the user's current subscription. */
        val store get() = VipStatusFlow.currentSkuCache()
    }
}
