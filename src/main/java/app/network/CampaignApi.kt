/*
 * Declares three POST endpoints given as relative paths, so the host comes from the base URL of
 * whichever Retrofit instance builds this interface. That base URL must end in '/' for Retrofit to
 * resolve them.
 */
package app.network

import com.galtenor.kxqp.model.AttributionReportRequest
import com.galtenor.kxqp.model.BiItemSetRequest
import com.galtenor.kxqp.model.CampaignStrategyResponseItem
import com.galtenor.kxqp.model.ResponseData

import retrofit2.http.Body
import retrofit2.http.POST

interface CampaignApi {

    /**
     * 请求投放策略
     */
    @POST("apiservice/acq/campaign/strategy")
    suspend fun fetchCampaignStrategy(): ResponseData<List<CampaignStrategyResponseItem>>

    /**
     * Sends a typed BiItemSetRequest; the reply payload is untyped.
     */
    @POST("apiservice/acq/report/biitemset")
    suspend fun reportBiItemSet(@Body request: BiItemSetRequest): ResponseData<Any>

    /**
     * 上报归因数据
     *
     * @param body 请求体
     * @return 响应对象
     */
    @POST("apiservice/acq/report/attribution")
    suspend fun reportAttribution(@Body body: AttributionReportRequest): ResponseData<Any>

}
