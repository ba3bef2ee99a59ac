package com.galtenor.kxqp.model

/** Ad platforms the server allows for one ad place (answer to the support_ad_plat list). */
data class AdConfigResponse(var placeId: Int = 0, var platforms: List<Int>? = null)
