package com.galtenor.kxqp.ads.util

import com.galtenor.kxqp.util.LogUtil

/** The price learning's log (AdMobPriceUtil), by place. */
object PlasticLog {
    fun d(message: () -> String) = LogUtil.log("AdMobPrice", message)
    fun d(placeId: Int, message: () -> String) = LogUtil.log("AdMobPrice_$placeId", message)
}
