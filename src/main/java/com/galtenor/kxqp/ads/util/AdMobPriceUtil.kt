/*
 * Estimates show prices for ad configs from two sources: a per-key history of paid revenue and
 * eCPM tables. It acts only while the price test group flag is on. Paid events go through
 * updateCachePrice, which keeps a count and recent values per "adUnitId#showPlaceId" key and
 * persists the whole map as JSON via VipStatusFlow. queryEcpmInfo replaces the server eCPM table.
 * assignPrices groups configs by ad unit and prices the earliest-loaded one through getPrice. Both
 * maps load synchronously at object initialization; cacheAdMobPriceMap is guarded by lock, while
 * ecpmMap is swapped whole.
 */
package com.galtenor.kxqp.ads.util

import adcheck.AdShowChecker
import adcheck.PriceValidator
import vast.model.AdConfig
import vast.model.AdPaidInfo
import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import com.galtenor.kxqp.ads.bean.AdMobPrice
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.JsonUtil
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import common.CoroutineLauncher
import common.ValueUtils
import ext.addLimited
import kotlinx.coroutines.flow.first
import app.network.ApiClient
import platform.PlatformChecker
import app.prefs.VipStatusFlow
import pricing.PriceResult
import region.RegionUtil
import ads.splash.SplashAdConfig

object AdMobPriceUtil {

    private val priceKey = stringKey("admob_price")
    private val ecpmKey = stringKey("admob_ecpm")
    private val lock = Any()

    /**
     * Evaluated once when the object initializes, so the group is fixed for the life of the
     * process.
     */
    private val priceTestGroup = AbTestHelper.isOptionZEnabled()

    /**
     * Blocks the initializing thread on the stored JSON; a parse error or null result leaves an
     * empty HashMap.
     */
    private val cacheAdMobPriceMap = ValueUtils.blockingGet {
        VipStatusFlow.observe(priceKey).first().orEmpty()
    }.let {
        try {
            JsonUtil.getGson().fromJson<MutableMap<String, AdMobPrice>>(it, object : TypeToken<MutableMap<String, AdMobPrice>>() {}.type)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
    } ?: HashMap()

    /**
     * Shape is adUnitId to place name to a list of eCPMs indexed by show count. It is replaced
     * whole, never mutated, so the volatile write is enough for readers on other threads.
     */
    @Volatile
    private var ecpmMap = ValueUtils.blockingGet {
        VipStatusFlow.observe(ecpmKey).first().orEmpty()
    }.let {
        try {
            JsonUtil.getGson().fromJson<Map<String, Map<String, List<Double>>>>(it, object : TypeToken<Map<String, Map<String, List<Double>>>>() {}.type)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
    } ?: emptyMap()

    fun queryEcpmInfo(context: Context) {
        CoroutineLauncher.launch {
            if (!isPriceTestGroup()) {
                return@launch
            }
            try {
                val responseData = ApiClient.cacheService.queryInterstitialEcpm(RegionUtil.keyFor(context))
                PlasticLog.d {
                    "queryEcpmInfo: onSuccess: responseData = $responseData"
                }
                if (responseData.isSuccess) {
                    responseData.data?.let {
                        // Only a changed table is assigned and persisted, which avoids redundant
                        // store writes; persisting runs in its own coroutine.
                        if (it != ecpmMap) {
                            ecpmMap = it
                            CoroutineLauncher.launch {
                                VipStatusFlow.put(ecpmKey, JsonUtil.toJsonString(it))
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Failures are only logged, and ecpmMap keeps its previous table.
                PlasticLog.d {
                    "queryEcpmInfo: onError: throwable = $e"
                }
            }
        }
    }

    private fun getCacheKey(adConfig: AdConfig): String {
        return buildKey(adConfig.adUnitId, adConfig.showPlaceId)
    }

    private fun buildKey(adUnitId: String, showPlaceId: Int): String {
        // For example, unit "abc" at show place 2 gives "abc#2".
        return "$adUnitId#${showPlaceId}"
    }

    fun onAdPaid(adConfig: AdConfig, paidInfo: AdPaidInfo) {
        PlasticLog.d(adConfig.showPlaceId) { "onAdPaid: priceTestGroup=$priceTestGroup, platform=${adConfig.platform}, adUnitId=${adConfig.adUnitId}, paidInfo=$paidInfo" }
        // The event is dropped unless the test group, platform and show place checks all pass.
        if (!priceTestGroup || !PlatformChecker.isAllowed(adConfig.platform) ||
            !AdShowChecker.isEnabled(adConfig.showPlaceId)) {
            return
        }
        val key = getCacheKey(adConfig)
        updateCachePrice(key, paidInfo.value)
    }

    private fun updateCachePrice(key: String, price: Double) {
        synchronized(lock) {
            val cacheAdMobPrice = cacheAdMobPriceMap[key]
            val priceList = cacheAdMobPrice?.prices ?: ArrayList()
            priceList.addLimited(price, 3)
            // The count grows on every paid event, separately from how many prices the list keeps.
            val count = (cacheAdMobPrice?.count ?: 0) + 1
            cacheAdMobPriceMap[key] = AdMobPrice(count, priceList)
            // Called while holding lock; JVM monitors are reentrant, so the nested synchronized in
            // saveCache does not deadlock.
            saveCache()
        }
    }

    private fun saveCache() {
        // The JSON is snapshotted under lock so serialization never sees a half-applied update;
        // only the store write is asynchronous.
        val json = synchronized(lock) {
            JsonUtil.toJsonString(cacheAdMobPriceMap)
        }
        CoroutineLauncher.launch {
            VipStatusFlow.put(priceKey, json)
        }
    }

    /**
     * Mutates the configs in place and returns the same set. Configs whose platform is not allowed
     * keep their current prices.
     */
    fun assignPrices(adConfigs: Set<AdConfig>, showPlaceId: Int): Set<AdConfig> {
        PlasticLog.d(showPlaceId) { "updateCachePrice: priceTestGroup = $priceTestGroup showPlaceId = $showPlaceId" }
        if (!priceTestGroup || !AdShowChecker.isEnabled(showPlaceId)) {
            return adConfigs
        }

        if (adConfigs.isEmpty()) {
            return adConfigs
        }
        val allowedAdConfigs = adConfigs.filter { PlatformChecker.isAllowed(it.platform) }

        // Group configs by adUnitId, find the one with earliest loadTime in each group
        val grouped = allowedAdConfigs.groupBy { it.adUnitId }
        grouped.forEach { (_, configList) ->
            val selectedConfig = configList.minByOrNull { it.loadTime.time } ?: return@forEach
            val priceResult = getPrice(selectedConfig, showPlaceId)
            selectedConfig.priceResult = priceResult
            if (priceResult.price > 0) {
                configList.forEach { config ->
                    config.showPrice = if (config === selectedConfig) priceResult.price else 0.0
                }
            } else {
                // When no positive price exists, every config in the group falls back to its own
                // fallbackPrice.
                configList.forEach { config ->
                    config.showPrice = config.fallbackPrice.value
                }
            }
        }
        return adConfigs
    }

    fun getPrice(adConfig: AdConfig, showPlaceId: Int): PriceResult {
        val key = buildKey(adConfig.adUnitId, showPlaceId)
        val showCount = getShowCount(key)
        PlasticLog.d(showPlaceId) { "getPrice: key=$key showCount=$showCount" }
        var configPrice: Double? = null
        var newestPrice: Double? = null
        // For the first five shows the table eCPM for this show count is scaled by 100 and blended
        // with history. For example, a table value of 0.5 gives 50; with a newest price of 40 the
        // result is 50*0.8+40*0.18 = 47.2.
        val price = if (showCount < 5) {
            configPrice = if (ecpmMap.isNotEmpty()) {
                // 使用后台配置的ecpm信息
                getConfigPrice(adConfig.adUnitId, showPlaceId, showCount)
            } else {
                readEcpmFromStore(adConfig.adUnitId, showPlaceId, showCount)
            } * 100
            // With a table price only the single newest paid value is blended; without one, the
            // last three are averaged and multiplied by 0.9.
            newestPrice = getNewestAverage(key, if (configPrice > 0) 1 else 3, showPlaceId)
            val v2 = configPrice
            val v3 = newestPrice
            when {
                v2 > 0 && v3 > 0 -> v2 * 0.8 + v3 * 0.18   // assign weights here
                v2 > 0 -> v2
                v3 > 0 -> v3 * 0.9
                else -> 0.0
            }
        } else {
            // From the fifth show on only history is used: showCount 5 averages 1 price, 6
            // averages 2, and 7 or more average 3.
            val count = (showCount - 4).coerceIn(1, 3)
            getNewestAverage(key, count, showPlaceId)
        }
        PlasticLog.d(showPlaceId) { "getPrice: key=$key, configPrice=$configPrice, newestPrice=$newestPrice, price=$price" }
        val priceResult = PriceResult(
            PriceValidator.isValidPrice(price),
            configPrice,
            newestPrice,
        )
        PlasticLog.d(showPlaceId) { "getPrice: priceTestGroup=$priceTestGroup, platform=${adConfig.platform}, adUnitId=${adConfig.adUnitId}, loadPlaceId=${adConfig.loadPlaceId}, showPlaceId=$showPlaceId, price=$priceResult" }
        return priceResult
    }

    private fun getShowCount(key: String): Int {
        synchronized(lock) {
            return cacheAdMobPriceMap[key]?.count ?: 0
        }
    }

    private fun getNewestAverage(key: String, count: Int, showPlaceId: Int): Double {
        synchronized(lock) {
            PlasticLog.d(showPlaceId) { "getNewestWithCount: key=$key, mCacheAdMobPriceMap=$cacheAdMobPriceMap" }
            val priceList = cacheAdMobPriceMap[key]?.prices
            PlasticLog.d(showPlaceId) { "getNewestWithCount: key=$key, priceList=$priceList" }
            // takeLast returns the whole list when it holds fewer than count items; a missing or
            // empty list yields 0.0.
            return priceList?.takeIf { it.isNotEmpty() }?.takeLast(count)?.average() ?: 0.0
        }
    }

    private fun getConfigPrice(adUnitId: String, showPlaceId: Int, showCount: Int): Double {
        // A missing unit, missing place, or show count past the list end all yield 0.0.
        return ecpmMap[adUnitId]?.get(getPlaceName(showPlaceId))?.getOrNull(showCount) ?: 0.0
    }

    private fun readEcpmFromStore(adUnitId: String, showPlaceId: Int, showCount: Int): Double {
        // Fallback table chosen by the region key of the stored country code, used when no server
        // table has loaded.
        val adsForCountry = SplashAdConfig.getAdsForCountry(RegionUtil.keyFor(DataStore.getCountryCode()))
        return adsForCountry[adUnitId]?.get(getPlaceName(showPlaceId))?.getOrNull(showCount) ?: 0.0
    }

    private fun getPlaceName(showPlaceId: Int): String {
        return when (showPlaceId) {
            1 -> "splash_main"
            2 -> "splash_app"
            3 -> "splash_short"
            // Show places 8 and 13 share one name and therefore the same table entries.
            8, 13 -> "splash_home"
            else -> ""
        }
    }

    fun logPrice(originPrice: Double): Double {
        // The input is returned unchanged; the method only logs.
        val newPrice = originPrice
        PlasticLog.d { "getAdmobRandomPrice: " }
        return newPrice
    }

    fun isPriceTestGroup(): Boolean {
        return priceTestGroup
    }
}
