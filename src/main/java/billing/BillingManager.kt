package billing

import android.app.Activity
import app.billing.sku.ProductDetailsSku
import app.billing.sku.ProductInfo
import app.spconfig.SpConfigRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.ThreadUtil

/**
 * Google Play Billing for the pay page and the pay dialog: the VIP subscriptions' prices, the purchase
 * flow and the user's current subscription. Every answer comes on the main thread.
 */
object BillingManager {
    private val client by lazy {
        BillingClient.newBuilder(DataStore.appContext()).setListener(::onPurchasesUpdated).enablePendingPurchases().build()
    }
    private var purchaseCallback: ((BillingResult, Purchase?) -> Unit)? = null

    fun getInstance() = this

    /** Runs [block] once connected to the store; a failed connection is answered through [onFailed]. */
    private fun connected(onFailed: (BillingResult) -> Unit, block: () -> Unit) {
        if (client.isReady) return block()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = if (BillingResultUtil.isSuccess(result)) block() else onFailed(result)
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** The products' prices; the ones found are kept as ProductRepository's cached products. */
    fun queryProductDetails(productIds: List<String>, callback: (BillingResult, List<ProductInfo>) -> Unit) {
        connected({ result -> ThreadUtil.runOnMainThread { callback(result, emptyList()) } }) {
            val products = productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
            }
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
                val infos = list.map { ProductDetailsSku(it) }
                if (BillingResultUtil.isSuccess(result)) ProductRepository.getInstance().cacheProducts(infos)
                ThreadUtil.runOnMainThread { callback(result, infos) }
            }
        }
    }

    /** Buys [product] (its first offer); [callback] gets the purchase, or null when none was made. */
    fun launchBillingFlow(activity: Activity, product: ProductInfo, callback: (BillingResult, Purchase?) -> Unit) {
        val details = product.productDetails
        val offer = details.subscriptionOfferDetails?.firstOrNull()?.offerToken.orEmpty()
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offer).build()
        connected({ result -> ThreadUtil.runOnMainThread { callback(result, null) } }) {
            purchaseCallback = callback
            val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
            if (!BillingResultUtil.isSuccess(result)) onPurchasesUpdated(result, null)
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val callback = purchaseCallback ?: return
        purchaseCallback = null
        val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        ThreadUtil.runOnMainThread { callback(result, purchase.takeIf { BillingResultUtil.isSuccess(result) }) }
    }

    /**
     * The user's current subscription ([onPurchase] gets null when there is none); [onExpire] runs after it
     * when a subscription saved before is no longer found.
     */
    fun queryPurchases(onPurchase: (BillingResult, Purchase?) -> Unit, onExpire: () -> Unit) {
        connected({ result -> ThreadUtil.runOnMainThread { onPurchase(result, null) } }) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, list ->
                val purchase = list.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                val expired = BillingResultUtil.isSuccess(result) && purchase == null && SpConfigRepository.isSubscribed(DataStore.appContext())
                ThreadUtil.runOnMainThread {
                    onPurchase(result, purchase)
                    if (expired) onExpire()
                }
            }
        }
    }
}
