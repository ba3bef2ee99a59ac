package com.galtenor.kxqp.ads.base

/** A loaded ad of a network, kept by the app-open cache (CacheManagerFactory) until shown; it expires after 4 hours. */
abstract class BaseAd {
    private val loadedAt = System.currentTimeMillis()

    fun isExpired() = System.currentTimeMillis() - loadedAt >= 4 * 3_600_000L
}
