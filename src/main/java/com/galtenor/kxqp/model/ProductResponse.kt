package com.galtenor.kxqp.model

/** VIP price group; one that is not immediate takes effect once its group is entered. */
data class ProductResponse(
    var versionCode: String? = null,
    var isImmediate: Boolean = false,
    var groupResponse: GroupResponse? = null,
    var payUiConfig: PayUiConfig? = null,
) {
    /** The price group and, per period ("month", "quarter", "annual"), its sku. */
    data class GroupResponse(var group: String? = null, var products: List<GroupProduct>? = null)

    data class GroupProduct(var sku: String? = null, var period: String? = null)
}
