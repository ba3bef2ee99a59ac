package com.galtenor.kxqp.model

import com.google.gson.annotations.SerializedName

/** Activity icon of the home grid; type 1 opens clickPkg in the store, 2 and 4 open clickUrl. */
data class ActivityInfoM(
    var name: String? = null,
    @SerializedName("game_id") var gameId: Int = 0,
    var type: Int = 0,
    @SerializedName("image_url") var imageUrl: String? = null,
    @SerializedName("gif_url") var gifUrl: String? = null,
    @SerializedName("sign_type") var signType: Int = 0,
    @SerializedName("click_pkg") var clickPkg: String? = null,
    @SerializedName("click_url") var clickUrl: String? = null,
)
