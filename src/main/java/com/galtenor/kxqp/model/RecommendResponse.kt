package com.galtenor.kxqp.model

/** Packages to recommend and packages to hide. */
data class RecommendResponse(var recommendList: List<String>? = null, var blackList: List<String>? = null)
