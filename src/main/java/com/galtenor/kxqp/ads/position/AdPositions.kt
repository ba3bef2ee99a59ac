package com.galtenor.kxqp.ads.position

import app.spconfig.PlaceLayoutMapper

/** The prefs prefix of a place's show times, the one AdManagerOfSplash reads ("sl_1" for place 1). */
object AdPositions {
    fun getKeyPrefix(position: Int) = PlaceLayoutMapper.layoutNameFor(position)
}
