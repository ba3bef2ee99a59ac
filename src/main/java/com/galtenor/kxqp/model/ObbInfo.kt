package com.galtenor.kxqp.model

/** One obb package to download; totalSize is the sum of its files' sizes. */
data class ObbInfo(
    var name: String? = null,
    var url: String? = null,
    var totalSize: Long = 0,
    var files: List<ObbFile> = emptyList(),
) {
    data class ObbFile(var size: Long = 0)
}
