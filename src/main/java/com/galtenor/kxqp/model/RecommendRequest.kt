package com.galtenor.kxqp.model

data class RecommendRequest(var aid: String? = null, var uqid: String? = null, var pkg: String? = null)
