package com.galtenor.kxqp.ads.util

/** Unity LevelPlay's settings for this app. */
object UnityConfig {
    fun appKey() = "YOUR_UNITY_APP_KEY"
}
