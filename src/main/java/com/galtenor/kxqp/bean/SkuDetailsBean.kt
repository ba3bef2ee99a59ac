package com.galtenor.kxqp.bean

/** A subscription product with its formatted price. */
data class SkuDetailsBean(var skuId: String? = null, var price: String? = null)
