package com.galtenor.kxqp.model

/** Packages whose obb (obbList) or asset packs (assetsList) the server serves; getInterval: seconds between list fetches. */
data class GetObbListResponse(
    var obbList: List<String> = emptyList(),
    var assetsList: List<String> = emptyList(),
    var getInterval: Long = 3600,
)
