/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions, and Retrofit builds the
 * implementation at runtime. Every method without a @Url parameter has an absolute URL, which
 * Retrofit uses in place of the instance's base URL. Only the @Url methods, when given relative
 * strings, depend on that base URL. Most POST calls take a JSONObject, String or typed body and
 * return a ResponseData envelope around a typed payload. How each body and reply is converted
 * depends on the converter factories registered on the Retrofit instance. For these non-Response
 * return types, a non-2xx status is thrown as an HttpException at the suspending call.
 */
package app.network

import com.galtenor.kxqp.model.ActivityBannerInfo
import com.galtenor.kxqp.model.ActivityInfoM
import com.galtenor.kxqp.model.AdConfigResponse
import com.galtenor.kxqp.model.AssetPacksInfo
import com.galtenor.kxqp.model.BackupDomain
import com.galtenor.kxqp.model.BackupServiceDomain
import com.galtenor.kxqp.model.DoaConfig
import com.galtenor.kxqp.model.DomainException
import com.galtenor.kxqp.model.DynamicInfo
import com.galtenor.kxqp.model.FakeDeviceInfo
import com.galtenor.kxqp.model.FunctionSwitchResponse
import com.galtenor.kxqp.model.GetObbListResponse
import com.galtenor.kxqp.model.GmpWebhookRequest
import com.galtenor.kxqp.model.IpApiResponse
import com.galtenor.kxqp.model.LocalVip
import com.galtenor.kxqp.model.LoginResponse
import com.galtenor.kxqp.model.NewUserInfo
import com.galtenor.kxqp.model.ObbInfoResponse
import com.galtenor.kxqp.model.ProductResponse
import com.galtenor.kxqp.model.RecommendRequest
import com.galtenor.kxqp.model.RecommendResponse
import com.galtenor.kxqp.model.ResponseData
import com.galtenor.kxqp.model.MaRewardResponseInfo
import com.galtenor.kxqp.model.RewardReport
import com.galtenor.kxqp.model.RewardRuleInfo
import com.galtenor.kxqp.model.RewardUserData
import com.galtenor.kxqp.model.ServiceAbInfo
import com.galtenor.kxqp.model.SplashInfo
import com.galtenor.kxqp.model.TrackInfo
import com.galtenor.kxqp.model.UpdateInfo
import com.galtenor.kxqp.model.UserParamsUpdateRequest
import com.galtenor.kxqp.model.VMFlagBean
import com.galtenor.kxqp.model.VmInfo

import java.util.ArrayList
import java.util.HashMap

import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Has no method bodies of its own; each call is turned into an HTTP request by Retrofit's proxy
 * from the annotations below.
 */
interface ApiService {

    //错误日志上传
    @POST("https://api.service.example/libcatch.php")
    suspend fun uploadLibCatch(@Body errorMsg: String): String

    /**
     * The body is a plain String. If TextPlainConverterFactory is registered ahead of a JSON
     * converter, the text is sent unchanged as text/plain, so the caller must serialize it first.
     */
    @POST("https://api.service.example/spcapp/pkg-match-statistics")
    suspend fun postPkgMatchStatistics(@Body body: String): ResponseData<Any>

    /**
     * Parsed straight into BackupServiceDomain with no ResponseData envelope, so there is no
     * server status field to check, only the HTTP result.
     */
    @GET("https://files.storage.example/dm.json")
    suspend fun fetchBackupServiceDomain(): BackupServiceDomain

    /**
     * The caller builds the JSONObject, so its keys are not checked here.
     */
    @POST("https://api.service.example/feed/art")
    suspend fun postFeedArt(@Body body: JSONObject): ResponseData<Any>


    //更新用户信息
    @POST("https://api.service.example/gp/userattr")
    suspend fun updateUserParams(
        @Body userParamsUpdateRequest: UserParamsUpdateRequest
    ): ResponseData<Any>

    //查询obb包下载信息
    @POST("https://api.service.example/pkgobb/checkobbv2")
    suspend fun checkObbV2(
        @Body body: JSONObject
    ): ResponseData<ObbInfoResponse>

    //获取多个包名对应obb包下载信息
    @POST("https://api.service.example/pkgobb/list")
    suspend fun listObbPackages(
        @Body body: JSONObject
    ): ResponseData<GetObbListResponse>

    /**
     * The location payload arrives as an IpApiResponse inside the ResponseData envelope.
     */
    @POST("https://api.service.example/activity/loc")
    suspend fun queryLocation(@Body body: JSONObject): ResponseData<IpApiResponse>

    //查询备份域名
    @POST("https://domain.fallback.example/backup/domain/v1")
    suspend fun fetchBackupDomain(@Body body: DomainException): ResponseData<BackupDomain>

    /**
     * 兑换奖励
     */
    @POST("https://api.service.example/video/exchnum")
    suspend fun exchangeVideoNum(@Body body: JSONObject): ResponseData<RewardUserData>

    //获取Patch资源分包信息
    @POST("https://api.service.example/pkgobb/assetpacksparts")
    suspend fun queryAssetPacksParts(@Body body: JSONObject): ResponseData<AssetPacksInfo>

    /**
     * A GET with no parameters; the server decides the reply from the request alone.
     */
    @GET("https://ad.service.example/adService/ad/autoPubCnt")
    suspend fun fetchAutoPubCount(): ResponseData<DynamicInfo>

    // 虚拟机查询机型
    @POST("https://api.service.example/virtual/vm")
    suspend fun queryVirtualMachine(@Body body: JSONObject): ResponseData<VmInfo>

    /**
     * Takes a typed TrackInfo body instead of a JSONObject, so a converter that can serialize that
     * class must be registered.
     */
    @POST("https://api.service.example/activity/reportid")
    suspend fun reportTrackId(@Body body: TrackInfo): ResponseData<Any>

    //订单检测
    @POST("https://api.service.example/checkorder")
    suspend fun checkOrder(@Body body: JSONObject): ResponseData<Any>

    /**
     * Goes to a different host from the other calls. With Any as the return type, the result is
     * whatever object the converter produces for Any.
     */
    @POST("https://webhook.vendor.example/gmp/webhook")
    suspend fun postGmpWebhook(@Body body: GmpWebhookRequest): Any

    /**
     * The full URL is given on each call, and a relative value resolves against the base URL. The
     * reply is returned as text.
     */
    @GET
    suspend fun fetchUrlText(@Url url: String): String

    /**
     * A call with no argument sends a fresh empty JSONObject, so the server gets an empty object
     * rather than no body.
     */
    @POST("https://api.service.example/plugin/mgpkgs")
    suspend fun requestMicoGList(@Body body: JSONObject = JSONObject()): ResponseData<List<String>>

    /**
     * The server's answer is ignored by type; only success or an exception tells the caller
     * anything.
     */
    @POST("https://api.service.example/apiservice/devicetee")
    suspend fun reportDeviceTee(@Body body: JSONObject): ResponseData<Any>

    // 云游戏相关接口
    @POST("https://api.service.example/gamecloud/index")
    suspend fun queryActivityBanner(@Body body: JSONObject = JSONObject()): ResponseData<ActivityBannerInfo>

    /**
     * The result is typed as DoaConfig, not as a version record.
     */
    @POST("https://api.service.example/version/chk")
    suspend fun checkVersion(@Body body: JSONObject): ResponseData<DoaConfig>

    @POST("https://api.service.example/version/forceupdate")
    suspend fun queryForceUpdate(@Body body: JSONObject): ResponseData<UpdateInfo>

    /**
     * Both request and reply are raw strings, so the caller serializes the request and parses the
     * reply itself.
     */
    @POST("https://api.service.example/spcapp/app")
    suspend fun queryAppConfig(@Body body: String): String

    /**
     * Returns a list of AdConfigResponse entries, and that list may be empty.
     */
    @POST("https://api.service.example/overseaad/freqtime")
    suspend fun queryOverseaAdFreq(@Body body: JSONObject): ResponseData<List<AdConfigResponse>>

    /**
     * A failed login shows up either as an HttpException or in the ResponseData fields, depending
     * on the server's status.
     */
    @POST("https://api.service.example/login")
    suspend fun login(@Body body: JSONObject): ResponseData<LoginResponse>

    @POST("https://api.service.example/apiservice/vip/price-group/v1")
    suspend fun queryVipPriceGroup(@Body body: JSONObject): ResponseData<ProductResponse>

    @POST("https://api.service.example/apiservice/gp/fb_token")
    suspend fun postFbToken(@Body body: JSONObject): ResponseData<Any>

    @Headers("Connection:Keep-Alive", "Charset:UTF-8")
    @Multipart
    @POST
    suspend fun uploadMultipart(
        @Url url: String,
        @PartMap partMap: HashMap<String, RequestBody>
    ): String

    /**
     * Like login, the body is caller-built JSON.
     */
    @POST("https://api.service.example/login/out")
    suspend fun logout(@Body body: JSONObject): ResponseData<Any>

    /**
     * country is URL-encoded and appended as a query parameter. The payload is a map of string
     * keys to maps of string keys to lists of doubles.
     */
    @GET("https://ad.service.example/adService/ad/interstitialEcpm")
    suspend fun queryInterstitialEcpm(@Query("country") country: String): ResponseData<Map<String, Map<String, List<Double>>>>

    /**
     * Has the same shape as fetchUrlText: the URL is given on each call and the body is read as a
     * String.
     */
    @GET
    suspend fun fetchUrlBody(@Url url: String): String

    /**
     * Sends an empty JSONObject when the caller passes nothing.
     */
    @POST("https://api.service.example/activity/ad")
    suspend fun queryActivity(@Body body: JSONObject = JSONObject()): ResponseData<List<ActivityInfoM>>

    /**
     * The reward rules come back as a RewardRuleInfo.
     */
    @POST("https://api.service.example/video/conf")
    suspend fun queryVideoConf(@Body body: JSONObject): ResponseData<RewardRuleInfo>

    @POST("https://api.service.example/apiservice/device/userinfo")
    suspend fun queryUserInfo(@Body body: JSONObject): ResponseData<NewUserInfo>

    @POST("https://api.service.example/video/info")
    suspend fun queryRewardInfo(@Body body: JSONObject): ResponseData<MaRewardResponseInfo>

    @POST("https://api.service.example/video/done")
    suspend fun reportVideoDone(@Body body: JSONObject): ResponseData<RewardReport>

    @POST("https://api.service.example/video/exch")
    suspend fun exchangeVideo(@Body body: JSONObject): ResponseData<LocalVip>

    /**
     * Only the request is raw text here; unlike queryAppConfig, the reply is converted into a list
     * of VMFlagBean.
     */
    @POST("https://api.service.example/virtual/attri")
    suspend fun queryVirtualAttri(@Body body: String): ResponseData<ArrayList<VMFlagBean>>

    @POST("https://api.service.example/video/exchonce")
    suspend fun exchangeVideoOnce(@Body body: JSONObject): ResponseData<LocalVip>

    /**
     * Returns a list of SplashInfo entries, which may be empty.
     */
    @POST("https://api.service.example/activity/adlast")
    suspend fun querySplashAd(@Body body: JSONObject): ResponseData<List<SplashInfo>>

    /**
     * Sends an empty JSONObject by default.
     */
    @POST("https://api.service.example/plugin/ratio")
    suspend fun requestFunctionSwitch(@Body body: JSONObject = JSONObject()): ResponseData<FunctionSwitchResponse>

    @POST("https://api.service.example/apiservice/getuserab")
    suspend fun queryUserAb(@Body body: JSONObject): ResponseData<ServiceAbInfo>

    @POST("https://api.service.example/virtual/model")
    suspend fun queryVirtualModel(@Body body: JSONObject): ResponseData<FakeDeviceInfo>

    /**
     * POSTs a typed RecommendRequest to a URL the caller picks.
     */
    @POST
    suspend fun queryRecommend(
        @Url url: String,
        @Body recommendRequest: RecommendRequest
    ): ResponseData<RecommendResponse>

    @GET
    suspend fun downloadUrl(@Url url: String): ResponseBody
}
