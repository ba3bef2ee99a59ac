package ad.reward

import vast.model.AdConfig

/**
 * A pool of loaded ads of one kind of network ([T]), at most [cacheLimit] of them. Ads expire
 * (AdConfig.isValid), and expired ones are dropped whenever the pool is read.
 */
open class FactoryHolder<T> {
    private val pool = mutableListOf<AdConfig>()

    open fun cacheLimit() = 2

    private fun prune() = pool.removeAll { !it.isValid() }

    /** How many more ads the pool can take. */
    @Synchronized
    fun cacheCount() = prune().let { cacheLimit() - pool.size }

    @Synchronized
    fun isReady() = prune().let { pool.isNotEmpty() }

    @Synchronized
    fun add(config: AdConfig) = prune().let { config.isValid() && config !in pool && pool.size < cacheLimit() && pool.add(config) }

    fun addAll(configs: List<AdConfig>) = configs.filter { add(it) }

    @Synchronized
    fun poll() = prune().let { pool.removeFirstOrNull() }

    /** Takes the best-priced ad, one loaded for [placeId] first. */
    @Synchronized
    fun getCache(placeId: Int) = prune().let {
        pool.filter { it.loadPlaceId == placeId }.ifEmpty { pool }.maxByOrNull { it.price() }?.also { pool.remove(it) }
    }

    @Synchronized
    fun cacheList() = prune().let { pool.toList() }

    @Synchronized
    fun contains(config: AdConfig) = config in pool
}
