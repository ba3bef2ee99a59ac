package sku

/** One clone: its user id and package. */
data class SkuKey(val uid: Int, val packageName: String)
