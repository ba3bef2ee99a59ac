/*
 * CachePoolUtil moves ad configs into and out of the shared pool returned by getCachePool, and
 * every method here goes through that one object. addCache1 adds one config at once, but only if
 * it is enabled, cacheable and its sdkType is not 107. addCache2 handles a whole list for place
 * ids 1 and 8 in a coroutine: it adds configs that are cacheable now and defers the rest until
 * their cacheState reports ready. fetchCache1 runs the cache-check stages for qualifying places,
 * takes a config from the pool, stamps it with the current request and reports load and bidding
 * events.
 */
package ad.reward

import android.content.Context
import android.util.Log
import common.CoroutineLauncher
import ad.event.AdEventType
import ad.event.CacheCheckStage
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.LogUtil
import vast.model.AdConfig
import vast.model.PreAdConfig

/**
 * 缓存池工具类，提供缓存的添加、获取和管理功能
 */
object CachePoolUtil {

    // 日志标签为 "CachePoolUtil_" + 广告位ID
    private inline fun logD(placeId: Int, message: () -> String) {
        Log.d("CachePoolUtil_$placeId", message())
    }

    /**
     * 检查缓存是否准备就绪
     *
     * @return 是否准备就绪
     */
    fun isCacheReady(): Boolean {
        // Readiness is whatever the pool's isReady reports; nothing is checked here.
        return getCachePool().isReady()
    }

    /**
     * 添加缓存并返回结果
     *
     * @param config 广告配置
     * @return 是否成功添加缓存
     */
    fun addCache1(config: AdConfig): Boolean {
        val placeId = config.placeId()
        logD(placeId) { "addCache1: config = $config" }

        val success = config.run {
            // The && chain short-circuits, so the pool's add runs only after all three checks
            // pass; false means either a check rejected the config or add itself returned false.
            isEnabled && cacheState.isCacheable && sdkType != 107 && getCachePool().add(config)
        }

        LogUtil.logUL(
            "CachePoolUtil_" + config.placeId(),
            "addCache1: ${if (success) "SUCCESS" else "FAILED"}"
        )

        return success
    }

    /**
     * 异步处理缓存添加
     *
     * @param config 当前广告配置
     * @param configList 广告配置列表
     */

    fun addCache2(
        config: AdConfig, configList: List<AdConfig>
    ) {
        // Any other place id, for example 2, returns here without launching the coroutine.
        if (!isSpecialPlace(config.placeId())) {
            return  //必须为特定广告位
        }
        logD(config.placeId()) { "addCache2" }

        // The rest runs in a coroutine, so addCache2 returns before anything is added or marked
        // pending.
        CoroutineLauncher.launch {

            // 过滤有效配置:只过滤非空们
            val validConfigList = configList.filter {
                // The filter needs only isNotEmpty, not isCacheable, so configs whose state is not
                // empty but not yet cacheable stay in the list and are handled below.
                it.isEnabled && it.cacheState.isNotEmpty && it.sdkType != 107
            }
            // mark 正在缓存的
            validConfigList.forEach {
                // Every valid config is marked pending, including the ones added to the pool right
                // away.
                it.setPendingCache(true)
            }

            val hasAdConfig = validConfigList.filter {
                it.cacheState.isCacheable
            }

            // 添加缓存
            logD(config.placeId()) { "addCache2: hasAdConfig size = ${hasAdConfig.size}" }

            // The list returned by addAll is used only for the log line below.
            val cachedConfigList = getCachePool().addAll(hasAdConfig)
            LogUtil.logUL(
                "CachePoolUtil_" + config.placeId(),
                "addCache2: cachedConfigList size = ${cachedConfigList.size}"
            )

            // The result holds the valid configs that are not cacheable yet; for example, 5 valid
            // configs with 3 cacheable leave 2 to wait.
            val waitConfigList = validConfigList - hasAdConfig.toSet()
            logD(config.placeId()) { "addCache2: waitConfigList size = ${waitConfigList.size}" }

            waitConfigList.forEach { cfg ->
                cfg.cacheState.whenReady {
                    // addConfigToCache checks enabled, cacheable and sdkType again, because the
                    // config's state may have changed while it waited.
                    addConfigToCache(cfg)
                }
            }
        }
    }

    /**
     * 仅特定广告位走此流程
     */
    private fun isSpecialPlace(placeId: Int): Boolean {
        // Only place ids 1 and 8 pass.
        return placeId in listOf(1, 8)
    }

    private fun isPlaceTwo(placeId: Int): Boolean {
        return placeId == 2
    }


    // 添加缓存
    private fun addConfigToCache(config: AdConfig): Boolean {
        // Same checks and add as addCache1; only the log text differs.
        val placeId = config.placeId()
        logD(placeId) { "addCache2: config = $config" }

        val success = config.run {
            isEnabled && cacheState.isCacheable && sdkType != 107 && getCachePool().add(config)
        }

        LogUtil.logUL(
            "CachePoolUtil_" + config.placeId(),
            "addCache2: ${if (success) "SUCCESS" else "FAILED"}"
        )

        return success
    }

    /**
     * 从缓存中获取广告配置
     *
     * @param placeId 广告位ID
     * @return 广告配置或null
     */
    private fun getCache1(placeId: Int): AdConfig? {
        val cache = getCachePool().getCache(placeId)
        // The cache-list description is passed as a lambda, so describeCacheList runs only when
        // the logger calls it.
        LogUtil.logULLazy("CachePoolUtil_$placeId") { describeCacheList() }
        logD(placeId) { "getCache1: cache1 = ${cache}" }
        return cache
    }


    private fun describeCacheList() : String{
        val cachList = getCachePool().cacheList()
        return "getCache1: cacheList size = ${cachList.size} cacheList = $cachList"
    }

    /**
     * 检查配置是否存在缓存
     *
     * @param config 广告配置
     * @return 是否有缓存
     */
    fun hasCache(config: AdConfig): Boolean {
        val placeId = config.placeId()
        logD(placeId) { "hasCache: " }

        // Membership is decided by the pool's contains.
        return getCachePool().contains(config)
    }

    fun getCachePool() = AdFactoryRegistry.loaderFactories


    /**
     * 从缓存池中获取缓存
     *
     * @param preAdConfig  广告预加载配置
     * @return 广告配置或null
     */

    fun fetchCache1(
        context: Context, preAdConfig: PreAdConfig,
        position: Int,
    ): AdConfig? {
        val placeId = preAdConfig.placeId()


        // && binds tighter than ||, so the test is (A/B default enabled and place enabled) or
        // placeId == 2; place 2 passes even when the A/B flag is off.
        val baseConfig = if (AbTestHelper.isEnabledByDefault() && PlaceRules.isPlaceEnabled(placeId) || isPlaceTwo(
                placeId
            )
        ) {
            logD(placeId) { "fetchCache1" }

            // The CHECK_CACHE stage runs before the pool lookup, whether or not a cached config is
            // found.
            preAdConfig.runStage(context, CacheCheckStage.CHECK_CACHE) {
                preAdConfig.builderFor(it).setPosition(position).build()
            }

            //优先查缓存池里面
            getCache1(placeId)?.also { cache ->
                logD(placeId) { "getCache: cache = $cache" }

                // The cached config is stamped with the requesting placeId, position and
                // preAdConfig before any report, so the events below carry this request's values.
                cache.setPlaceId(placeId).setPosition(position).setPreAdConfig(preAdConfig)

                AdEventReporter.report(context, cache.eventBuilderById(30).build())

                preAdConfig.throughStage(
                    context,
                    CacheCheckStage.CHECK_CACHE_LEGAL,
                    cache,
                )

                preAdConfig.reportEvent(context, AdEventType.AD_LOADED, cache)


                // For position 2 the BIDDING_SUCCESS event is skipped; otherwise it carries
                // cache.price.
                if (position != 2) {
                    preAdConfig.onEvent(
                        context,
                        AdEventType.BIDDING_SUCCESS,
                        { cache.builderFor(it).withPrice(cache.price).build() },
                    )
                }
            }
        } else {
            // When the condition fails, no stage runs and no event is reported.
            null
        }

        return baseConfig
    }




    fun fetchAndPutCache(context: Context, preAdConfig: PreAdConfig, position: Int): AdConfig? {
        val placeId = preAdConfig.placeId()
        logD(placeId) { "fetchCache2: " }
        // The result of fetchCache1 is returned unchanged.
        val config = fetchCache1(context, preAdConfig, position)
        config?.let(::hasCache)
        return config
    }
}
