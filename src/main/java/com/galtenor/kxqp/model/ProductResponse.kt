package com.galtenor.kxqp.model

/** VIP price group; one that is not immediate takes effect once its group is entered. */
data class ProductResponse(
    var versionCode: String? = null,
    var isImmediate: Boolean = false,
    var groupResponse: Any? = null,
    var payUiConfig: PayUiConfig? = null,
)
