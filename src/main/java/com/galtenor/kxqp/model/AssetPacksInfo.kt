package com.galtenor.kxqp.model

data class AssetPacksInfo(var version: String? = null)
