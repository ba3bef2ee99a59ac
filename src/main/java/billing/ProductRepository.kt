package billing

import app.billing.sku.ProductCatalog
import app.billing.sku.ProductInfo
import app.prefs.VipStatusFlow
import com.galtenor.kxqp.model.ProductResponse

/** The VIP skus the pay pages offer, and the products last loaded from the store for them. */
class ProductRepository private constructor() {
    private var cachedProducts: List<ProductInfo> = emptyList()

    fun getSkuIds(): List<String> = with(ProductCatalog) {
        listOf(monthlyNormalId, quarterlyNormalId, yearlyNormalId, monthlyTrialId, yearlyTrialId).filter { it.isNotEmpty() }
    }

    fun getCachedProducts() = cachedProducts

    fun cacheProducts(products: List<ProductInfo>) {
        cachedProducts = products
    }

    /** A new price group is in force: the products loaded before belong to the old one. */
    fun save(response: ProductResponse) {
        cachedProducts = emptyList()
    }

    private fun find(products: List<ProductInfo?>, productId: String) = products.firstOrNull { it != null && it.skuId == productId }

    fun getMonthlyProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.monthlyNormalId)

    fun getQuarterlyProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.quarterlyNormalId)

    fun getAnnualProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.yearlyNormalId)

    fun getMonthlyTrialProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.monthlyTrialId)

    fun getYearlyTrialProduct(products: List<ProductInfo?>) = find(products, ProductCatalog.yearlyTrialId)

    companion object {
        private val instance = ProductRepository()

        fun getInstance() = instance

        /** The product id of the user's current subscription. */
        val store get() = VipStatusFlow.currentSkuCache()
    }
}
