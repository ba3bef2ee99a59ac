package common

import com.android.billingclient.api.Purchase

object PurchaseIdentifier {
    /** The product a Play purchase is for ("" when it names none). */
    fun getProductId(purchase: Purchase): String = purchase.products.firstOrNull().orEmpty()
}
