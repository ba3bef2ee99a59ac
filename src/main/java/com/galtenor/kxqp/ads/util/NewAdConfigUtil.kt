/*
 * Sends the supported ad platform lists to the ad frequency service and hands a successful
 * response's data to AdManager. A fixed table of SupportBean entries maps each placement id to its
 * platform ids; it is the request body and the source for the per-placement lookup. The request
 * runs inside CoroutineLauncher.launch, so callers return at once.
 */
package com.galtenor.kxqp.ads.util

import android.content.Context
import com.galtenor.kxqp.util.JsonUtil
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.VipUtils
import common.CoroutineLauncher
import app.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import com.google.gson.annotations.SerializedName

/**
 * 请求广告配置
 */
object NewAdConfigUtil {

    /**
     * VIP users send no request; any thrown error is swallowed, and AdManager.applyPlatforms runs
     * only when isSuccess is true.
     */
    fun fetchAdConfig(context: Context) {
        CoroutineLauncher.launch {
            try {
                if (VipUtils.isVip(context)) return@launch
                val root = JSONObject()
                root.put("support_ad_plat", JsonUtil.toJsonArray(supportBeans))
                val responseData = ApiClient.primaryService.queryOverseaAdFreq(root)
                LogUtil.i("NewAdConfigUtil", "getNewAdConfig: onSuccess: responseData = $responseData")
                if (responseData.isSuccess) {
                    AdManager.applyPlatforms(context, responseData.data)
                }
            } catch (e: Throwable) {
                // 请求失败时忽略
            }
        }
    }

    /**
     * This fixed list is separate from supportBeans and does not follow changes made to it.
     */
    fun getPlatformsJson(): JSONArray {
        return JSONArray(listOf(102, 107, 106, 104))
    }

    fun getSupportBeans(): List<SupportBean> {
        return supportBeans
    }

    /**
     * Uses the first bean with a matching placeId; placement 10 yields an empty array, and an
     * unknown placeId passes a null list to the JSONArray constructor.
     */
    fun getPlatformsForPlace(placeId: Int): JSONArray {
        val platforms: List<Int>? = supportBeans.firstOrNull {
            it.placeId == placeId
        }?.platforms
        return JSONArray(platforms)
    }

    /**
     * Serialized whole by JsonUtil.toJsonArray as the "support_ad_plat" request field.
     */
    private val supportBeans = listOf(
        SupportBean(1, listOf(9, 104, 102, 107, 105, 106)),
        SupportBean(2, listOf(9, 104, 102, 107, 105, 106)),
        SupportBean(3, listOf(9, 104, 102, 107, 105, 106)),
        SupportBean(8, listOf(9, 104, 102, 107, 105, 106)),
        SupportBean(13, listOf(9, 104, 102, 107, 105, 106)),
        SupportBean(5, listOf(9, 104, 102)),
        SupportBean(9, listOf(9, 102)),
        SupportBean(10, emptyList()),
        SupportBean(11, listOf(9, 102)),
        SupportBean(12, listOf(9, 102, 104)),
        SupportBean(14, listOf(9, 104, 102, 107, 105, 106))
    )

    class SupportBean(
        @SerializedName("placeId") val placeId: Int,
        @SerializedName("platforms") val platforms: List<Int>
    )
}
