package com.galtenor.kxqp.ads.bean

/** The paid events of one AdMob unit at one place: how many, and the last few values. */
data class AdMobPrice(val count: Int, val prices: MutableList<Double>)
