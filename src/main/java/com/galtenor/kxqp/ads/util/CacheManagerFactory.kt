package com.galtenor.kxqp.ads.util

import com.galtenor.kxqp.ads.base.BaseAd

/** The caches of loaded ads by kind: one app-open ad, ready for the next foreground. */
object CacheManagerFactory {
    private val appOpen = AdCache(1)

    fun getAppOpenCacheManager() = appOpen

    class AdCache(private val limit: Int) {
        private val ads = mutableListOf<BaseAd>()

        /** Takes the oldest ad still fresh, or null. */
        @Synchronized
        fun getCachedAd(): BaseAd? = ads.removeAll { it.isExpired() }.let { ads.removeFirstOrNull() }

        @Synchronized
        fun clean() = ads.clear()

        @Synchronized
        fun isFull() = ads.size >= limit

        @Synchronized
        fun add(ad: BaseAd) = ads.add(ad)
    }
}
