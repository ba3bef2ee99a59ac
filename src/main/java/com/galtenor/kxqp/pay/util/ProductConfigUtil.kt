/*
 * Keeps the paid-product configuration from the server, caching it in memory and in a preferences
 * store so it lasts across restarts. The init block reads the stored JSON through
 * ValueUtils.blockingGet. queryProductConfig then fetches a fresh config in a launched coroutine.
 * A changed config is saved at once when it is immediate or has no version code. Otherwise
 * enterGroup saves it only if the VIP screen has not been shown and that version is not yet
 * recorded. persistResponse records the version, hands the config to the repository and updates
 * both caches, and readers see the in-memory copy.
 */
package com.galtenor.kxqp.pay.util

import android.content.Context
import android.text.TextUtils

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import app.prefs.VipStatusFlow

import billing.ProductRepository

import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.PayUiConfig
import com.galtenor.kxqp.model.ProductResponse
import com.galtenor.kxqp.util.JsonUtil
import com.galtenor.kxqp.util.NewUserVersion
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import common.CoroutineLauncher
import common.ValueUtils

import kotlinx.coroutines.flow.first

import org.json.JSONObject

import app.network.ApiClient

object ProductConfigUtil {

    private val productResponseKey = stringPreferencesKey("product_response_json")
    private val vipUiShowKey = booleanPreferencesKey("vip_ui_show")

    // 缓存的 ProductResponse，启动时从 DataStore 读取
    private var cachedResponse: ProductResponse?

    init {
        val json = ValueUtils.blockingGet {
            // A missing stored value becomes an empty string, which Gson turns into null, so a
            // first launch starts with no cached config.
            VipStatusFlow.observe(productResponseKey).first() ?: ""
        }
        cachedResponse = try {
            JsonUtil.getGson().fromJson<ProductResponse?>(
                json,
                object : TypeToken<ProductResponse?>() {}.getType()
            )
        } catch (e: JsonSyntaxException) {
            // Malformed stored JSON leaves the cache null instead of failing the object's
            // initialization.
            e.printStackTrace()
            null
        }
    }

    private suspend fun persistResponse(response: ProductResponse) {
        // 把versionCode保存到DataStore
        val versionCode = response.versionCode
        // Replaces the whole recorded set with just this version, or clears it when the version is
        // null, so only the latest saved version counts as already deployed.
        DataStore.cacheVersionCodes().set(if (versionCode == null) emptySet() else setOf(versionCode))

        // 把response保存到ProductRepository
        ProductRepository.getInstance().save(response)

        // 把response保存到cachedResponse和DataStore
        cacheResponse(response)
    }

    @JvmStatic
    fun queryProductConfig(context: Context) {
        CoroutineLauncher.launch {
            try {
                val jsonObject = JSONObject()
                // is_new is sent as true only when NewUserVersion reports exactly 602.
                jsonObject.put("is_new", NewUserVersion.getNewUserVersion(context) == 602)
                jsonObject.put("install_id", DataStore.installId().get())
                val responseData = ApiClient.cacheService.queryVipPriceGroup(jsonObject)
                if (responseData.isSuccess()) {
                    val currentResponse = responseData.data
                    // Relies on ProductResponse equality, so an unchanged config skips all saving
                    // work.
                    if (currentResponse != cachedResponse) {
                        CoroutineLauncher.launch {
                            val data = responseData.data
                            val versionCode = data.versionCode ?: ""
                            // A null versionCode becomes an empty string, so such a config is
                            // saved immediately even when isImmediate is false.
                            if (data.isImmediate || versionCode.isEmpty()) {
                                // 不需要延迟生效, 立即保存
                                persistResponse(data)
                            } else {
                                // 需要延迟生效, 保存时要判断是否已进组
                                enterGroup(data)
                            }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // 查询失败时忽略
            }
        }
    }

    private suspend fun cacheResponse(response: ProductResponse) {
        cachedResponse = response
        VipStatusFlow.put(productResponseKey, JsonUtil.toJsonString(response))
    }

    suspend fun enterGroup(cacheOrderDeploy: ProductResponse) {
        // 如果VIP UI已经展示，则不需要再次保存
        if (VipStatusFlow.get(vipUiShowKey, false)) {
            return
        }
        val groupResponse = cacheOrderDeploy.groupResponse
        if (groupResponse == null) {
            return
        }
        val dataStore = DataStore.cacheVersionCodes()
        val deployedSet = dataStore.get()
        val versionCode = cacheOrderDeploy.versionCode
        // A version already in the recorded set is not saved a second time.
        if (deployedSet.contains(versionCode)) {
            return
        }
        persistResponse(cacheOrderDeploy)
    }

    fun getProductResponse(): ProductResponse? = cachedResponse

    fun getPayUiConfig(): PayUiConfig? {
        val response = cachedResponse
        return response?.payUiConfig
    }

    fun isResponseSaved(cacheOrderDeploy: ProductResponse): Boolean {
        val versionCode = cacheOrderDeploy.versionCode
        // Returns true for a config with a null or empty version code, since such configs are
        // saved without a version check.
        return TextUtils.isEmpty(versionCode) || DataStore.cacheVersionCodes().get().contains(versionCode)
    }

    fun vipUiShow() {
        CoroutineLauncher.launch {
            // The flag is only ever set to true here; nothing in this object clears it.
            VipStatusFlow.put(vipUiShowKey, true)
        }
    }

}
