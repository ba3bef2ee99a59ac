/*
 * Builds the Retrofit services the app uses to call one base URL; the services differ only in
 * their OkHttp client and response converter. Most services share `httpClient`, which is built
 * once when the object is first touched. A few build their own client with a shorter interceptor
 * list or different timeouts. Each service is created lazily on first access. `newClientBuilder`
 * reads the IP-CDN flag and the SDK level each time it is called. So the shared client reflects
 * the flag at object init, while a separately built client reflects it when its service is first
 * used.
 */
package app.network

import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.SdkVersionChecks
import com.google.gson.Gson
import converter.FormConverterFactory
import converter.HttpsConverterFactory
import converter.JsonConverterFactory
import converter.LogConverterFactory
import converter.ProtoConverterFactory
import converter.ScalarConverterFactory
import converter.StringConverterFactory
import converter.UserAgentConverterFactory
import dns.CustomDns
import app.retrofit.interceptor.CipherModeInterceptor
import interceptor.CommonParamsInterceptor
import app.retrofit.interceptor.DeviceUserHeaderInterceptor
import app.retrofit.interceptor.DomainInterceptor
import app.retrofit.interceptor.LocalServerInterceptor
import app.retrofit.interceptor.PassThroughInterceptor
import interceptor.RequestIdInterceptor
import interceptor.SignatureInterceptor
import interceptor.UserAgentInterceptor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import unnamed.TextPlainConverterFactory
import device.DeviceIdUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Wraps the system resolver and is configured with this host list. It is attached only by
     * `newClientBuilder`, when the IP-CDN flag is on and the SDK is 26 or higher.
     */
    private val hostDns = CustomDns(Dns.SYSTEM).apply {
        setHosts(
            listOf(
                "api.vendor.example",
                "log.vendor.example",
                "ad.vendor.example",
                "user.vendor.example",
                "cloudflare-dns.com"
            )
        )
    }

    /**
     * The platform's default verifier, captured once; `sniVerifier` delegates every check to it.
     */
    private val hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    // Verifies the certificate against the CDN entry's host when the request host is mapped to one.
    private val sniVerifier: (String, SSLSession) -> Boolean = { hostname, session ->
        val hostnameToVerify = DataStore.ipCdnResponse().get().cdnInfos()
            .find { it.domain() == hostname }
            ?.optimalIp()
            ?: hostname

        hostnameVerifier.verify(hostnameToVerify, session)
    }

    /**
     * The same trust manager goes into both the socket factory and `sslSocketFactory(...)`,
     * because OkHttp needs the matching trust manager to clean certificate chains.
     */
    private val trustManager = Platform.get().platformTrustManager()

    /**
     * Only one wrapped factory exists, and every CDN-enabled client shares it. Its layered
     * `createSocket` is where the SNI name is swapped.
     */
    private val sslSocketFactory = SniSocketFactory(
        Platform.get().newSslSocketFactory(trustManager)
    )

    val gson = Gson()

    /**
     * Application interceptors run in the order they were added. Reusing this one client lets the
     * services that share it also share OkHttp's connection pool and dispatcher.
     */
    private val httpClient: OkHttpClient = newClientBuilder().addInterceptors().build()

    /**
     * Uses a bare OkHttpClient, so it skips the DNS and SSL overrides even when the IP-CDN flag is
     * on. It adds only two interceptors and parses responses with stock Gson.
     */
    private fun createRetryService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(
                OkHttpClient().newBuilder()
                    .addInterceptor(LocalServerInterceptor)
                    .addInterceptor(CommonParamsInterceptor).build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Uses the CDN-aware builder with only the domain and common-params interceptors, and decodes
     * bodies through `ProtoConverterFactory`.
     */
    private fun createAuthService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(newClientBuilder()
                .addInterceptor(DomainInterceptor)
                .addInterceptor(CommonParamsInterceptor).build())
            .addConverterFactory(ProtoConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Shares `httpClient` and uses `ScalarConverterFactory` for its bodies.
     */
    private fun createPlainService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(ScalarConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Returns a fresh builder on every call, so callers can add interceptors without touching
     * other clients. For example, with the flag on and SDK 25, the result gets the SNI socket
     * factory and verifier but keeps system DNS.
     */
    private fun newClientBuilder(): OkHttpClient.Builder {
        return if (AbTestHelper.isIpCdnEnabled()) {
            // Below SDK 26 name resolution stays on the system resolver.
            if (SdkVersionChecks.isAtLeastSdk26()) {
                // Flag on with SDK 26 or higher: custom DNS, the SNI socket factory and the
                // CDN-aware hostname verifier.
                OkHttpClient().newBuilder()
                    .dns(hostDns)
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier { s, session ->
                        sniVerifier.invoke(s, session)
                    }
            } else {
                OkHttpClient().newBuilder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier { s, session ->
                        sniVerifier.invoke(s, session)
                    }
            }
        } else {
            // Flag off: an OkHttp default builder with no DNS or TLS overrides.
            OkHttpClient().newBuilder()
        }
    }

    /**
     * The only service built on `CampaignApi`; it uses the shared client and
     * `UserAgentConverterFactory`.
     */
    @JvmStatic
    val altService: CampaignApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(UserAgentConverterFactory)
            .build()
            .create(CampaignApi::class.java)
    }

    /**
     * Uses a 15-second connect and read timeout instead of the default 10. The client comes from
     * `buildClient`, so it has its own pool rather than `httpClient`'s.
     */
    private fun createTimeoutService(): ApiService {
        val timeoutConfig = buildClient(15)
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(timeoutConfig)
            .addConverterFactory(JsonConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Kotlin's default `lazy` is synchronized, so concurrent first access still creates exactly
     * one instance per property.
     */
    @JvmStatic
    val primaryService: ApiService by lazy {
        createPrimaryService()
    }

    @JvmStatic
    val timeoutService: ApiService by lazy {
        createTimeoutService()
    }

    @JvmStatic
    val secureService: ApiService by lazy {
        createSecureService()
    }

    @JvmStatic
    val httpsService: ApiService by lazy {
        createHttpsService()
    }

    @JvmStatic
    val authService: ApiService by lazy {
        createAuthService()
    }

    @JvmStatic
    val retryService: ApiService by lazy {
        createRetryService()
    }

    @JvmStatic
    val cacheService: ApiService by lazy {
        createCacheService()
    }

    @JvmStatic
    val statsService: ApiService by lazy {
        createStatsService()
    }

    @JvmStatic
    val slowService: ApiService by lazy {
        createSlowService()
    }

    @JvmStatic
    val logService: ApiService by lazy {
        createLogService()
    }

    @JvmStatic
    val uploadService: ApiService by lazy {
        createUploadService()
    }

    @JvmStatic
    val userAgentService: ApiService by lazy {
        createUserAgentService()
    }

    val plainService: ApiService by lazy {
        createPlainService()
    }

    val defaultService: ApiService by lazy {
        createDefaultService()
    }

    /**
     * Each interceptor sees the request after the ones added before it. For example,
     * `CommonParamsInterceptor` runs last and sees every earlier change, so reordering this chain
     * changes what each interceptor observes.
     */
    private fun OkHttpClient.Builder.addInterceptors(): OkHttpClient.Builder {
        return this.addInterceptor(SignatureInterceptor)
            .addInterceptor(CipherModeInterceptor)
            .addInterceptor(PassThroughInterceptor)
            .addInterceptor(RequestIdInterceptor)
            .addInterceptor(DomainInterceptor)
            .addInterceptor(DeviceUserHeaderInterceptor)
            .addInterceptor(CommonParamsInterceptor)
    }

    private fun createPrimaryService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(JsonConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    private fun createCacheService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(FormConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Has the same converter as `statsService` but a dedicated client with the full chain and
     * 10-second timeouts.
     */
    private fun createSlowService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(buildClient())
            .addConverterFactory(LogConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Has the same converter as `slowService` but runs on the shared `httpClient`.
     */
    private fun createStatsService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(LogConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Uses the CDN-aware builder with three interceptors; the signature, cipher-mode and
     * request-id interceptors are not in this chain.
     */
    private fun createUploadService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(newClientBuilder()
                .addInterceptor(PassThroughInterceptor)
                .addInterceptor(LocalServerInterceptor)
                .addInterceptor(CommonParamsInterceptor).build())
            .addConverterFactory(UserAgentConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Each call makes a new `TextPlainConverterFactory` instance.
     */
    private fun createLogService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(TextPlainConverterFactory())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * The user-agent string is computed once, when this service is first accessed. The client
     * skips the CDN overrides.
     */
    private fun createUserAgentService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(OkHttpClient().newBuilder()
                .addInterceptor(UserAgentInterceptor(DeviceIdUtils.getUa(DataStore.appContext())))
                .addInterceptor(LocalServerInterceptor)
                .addInterceptor(CommonParamsInterceptor).build())
            .addConverterFactory(TextPlainConverterFactory())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Shares `httpClient` and uses `StringConverterFactory`.
     */
    private fun createSecureService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(StringConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Shares `httpClient` and uses `HttpsConverterFactory`.
     */
    private fun createHttpsService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(HttpsConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Shares `httpClient` with Gson converting; the converter setup matches `retryService`, but
     * the client differs.
     */
    private fun createDefaultService(): ApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.vendor.example/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Builds a new client with the full interceptor chain and applies `timeout` to both connect
     * and read. The write timeout stays at OkHttp's default, so `buildClient(15)` gives 15 s
     * connect, 15 s read and 10 s write.
     */
    private fun buildClient(timeout: Long = 10): OkHttpClient {
        return newClientBuilder().addInterceptors()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS).build()
    }

    // Logging is disabled; the message supplier is never invoked.
    @JvmStatic
    fun log(msg: () -> String) {
    }
}
