/*
 * Retries a failing request on other hosts in a fixed order: a freshly fetched backup domain, then
 * a CDN host, then a direct IP, and finally a thrown SwitchException. Before the first attempt,
 * intercept swaps the origin domain for the fetcher's current backup. Only an IOException from
 * proceed starts this chain; HTTP error codes come back as normal responses. Both switch steps
 * look up the request's host in the same stored IP/CDN config, and fetching a new backup domain
 * blocks the calling thread.
 */
package app.retrofit.interceptor

import android.text.TextUtils
import app.exception.SwitchException
import app.network.HostHeaderHelper
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.DomainFetcher
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.NetworkHelper
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 域名切换拦截器（backupDomain 降级 → CDN → 直连 IP → SwitchException）。
 *
 * 当请求因 [IOException] 失败时，按降级链：
 * 1. backupDomain（通过 [DomainFetcher.requestBackupDomain] 获取新域名）
 * 2. CDN 节点（从 [DataStore.getIpCdnConfig] 中匹配）
 * 3. 直连 IP（从 [DataStore.getIpCdnConfig] 中匹配）
 * 4. SwitchException（上抛）
 *
 * 同时处理请求 URL 中的域名与当前备选域名不一致的原域名切换。
 *
 * 各 xxxMessage lambda 只被构造，不会被输出。
 */
object DomainInterceptor : Interceptor {

    /**
     * Resends the request to the configured IP. With no IP entry, it throws SwitchException with
     * the original cause and domain. If the IP attempt itself throws, it throws SwitchException
     * with that error and the IP.
     */
    private fun Interceptor.Chain.switchToDirectIp(cause: IOException, domain: String): Response {
        val oldUrl = request().url
        val startMessage = { "switchToDirectIp: $oldUrl 切换到IP直连" }
        val resp = DataStore.getIpCdnConfig().get()
        // The first entry whose host equals the request host is used; a missing entry or a null ip
        // becomes empty, which means no direct IP.
        val newUrl = resp.list.firstOrNull { it.host == oldUrl.host }?.ip.orEmpty()
        if (newUrl.isEmpty()) {
            val noIpMessage = { "switchToDirectIp: $oldUrl 没有对应的直连IP" }
            throw SwitchException(cause, domain)
        } else {
            val newHttpUrl = oldUrl.newBuilder().host(newUrl).build()
            val retryMessage = { "switchToDirectIp: $oldUrl 切换到IP直连重试 $newHttpUrl" }
            return try {
                val request = request()
                val newRequest = with(HostHeaderHelper) {
                    // The URL now names the IP, so HostHeaderHelper is given both the IP host and
                    // the original host while the request is built.
                    request.newBuilder().url(newHttpUrl).setHostHeader(newHttpUrl.host, oldUrl.host)
                }.build()
                val response = proceed(newRequest)
                val code = response.code
                val isSuccess = code == 200
                val resultMessage = { "switchToDirectIp: $oldUrl IP直连请求 ${if (isSuccess) "成功" else "失败 responseCode = $code"}" }
                response
            } catch (e: IOException) {
                val failMessage = { "switchToDirectIp: $oldUrl IP直连请求失败 $e" }
                throw SwitchException(e, newUrl)
            }
        }
    }

    /**
     * Does the same lookup for the cdn field. An empty value, or an IOException from the CDN
     * attempt, drops to the direct-IP step; after a failed attempt, the CDN host is passed as the
     * domain.
     */
    private fun Interceptor.Chain.switchToCdn(cause: IOException, domain: String): Response {
        val oldUrl = request().url
        val startMessage = { "switchToCdn: $oldUrl 切换到CDN请求" }
        val resp = DataStore.getIpCdnConfig().get()
        val newDomain = (resp.list.firstOrNull { it.host == oldUrl.host }?.cdn).orEmpty()
        return if (newDomain.isEmpty()) {
            val noCdnMessage = { "switchToCdn: $oldUrl 没有可用CDN" }
            switchToDirectIp(cause, domain)
        } else {
            val newHttpUrl = oldUrl.newBuilder().host(newDomain).build()
            val retryMessage = { "switchToCdn: $oldUrl 切换到CDN域名重试 $newHttpUrl" }

            return try {
                val response = proceed(request().newBuilder().url(newHttpUrl).build())
                val code = response.code
                val isSuccess = code == 200
                val resultMessage = { "switchToDirectIp: $oldUrl  CDN请求请求 ${if (isSuccess) "成功" else "失败 responseCode = $code"}" }
                response
            } catch (e: IOException) {
                val failMessage = { "switchToCdn: $oldUrl CDN请求失败 $e" }
                switchToDirectIp(cause, newDomain)
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val oldUrl = request.url
        // With -Dapp.server.url set, the request goes to that replacement server and no domain
        // switch is tried.
        LocalServerInterceptor.localRequest(request)?.let { return chain.proceed(it) }
        // URLs that DomainFetcher marks as skipped bypass all rewriting and fallback.
        if (DomainFetcher.shouldSkipHttpUrl(oldUrl)) {
            return chain.proceed(request)
        }
        val interceptMessage = { "intercept: $oldUrl" }
        // Only the exact backup-domain lookup URL matches. It gets its fetcher by host, and later
        // refreshes through requestBackupDomainJson instead of requestBackupDomain.
        val isBackupDomain =
            oldUrl.toString() == "https://domain.fallback.example/backup/domain/v1"
        val domainFetcher = if (isBackupDomain) {
            DomainFetcher.getFetcher(oldUrl.host)
        } else {
            DomainFetcher.getFetcherForUrl(oldUrl)
        }
        val domain = domainFetcher.originDomain
        val backupDomain = domainFetcher.getCurrentDomain()
        var newRequest = request
        if (!TextUtils.equals(domain, backupDomain)) {
            LogUtil.log("DomainInterceptor") { "intercept: $oldUrl found backupDomain: $backupDomain for $domain" }
            val newUrl = oldUrl.toString().replace(domain, backupDomain)
            newRequest = newRequest.newBuilder().url(newUrl).build()
        }
        try {
            return chain.proceed(newRequest)
        } catch (e: IOException) {
            val errorMessage = { "intercept: $oldUrl e = $e" }
            // Without connectivity, no new backup domain is fetched and the CDN step runs
            // directly.
            if (!NetworkHelper.isNetworkConnected()) {
                return chain.switchToCdn(e, backupDomain)
            } else {
                val useProxy = e is UnknownHostException
                val newBackupDomain = if (useProxy ||
                    "127\\.0\\.0\\.1|0\\.0\\.0\\.0".toRegex().containsMatchIn(DomainFetcher.stackTraceToString(e))
                ) {
                    runBlocking {
                        if (isBackupDomain) {
                            domainFetcher.requestBackupDomainJson(backupDomain)
                        } else {
                            domainFetcher.requestBackupDomain(backupDomain, e)
                        }
                    }
                } else {
                    backupDomain
                }

                // An unchanged domain means no other host was found, so the retry is skipped and
                // the CDN step follows.
                if (TextUtils.equals(backupDomain, newBackupDomain)) {
                    return chain.switchToCdn(e, backupDomain)
                } else {
                    LogUtil.log("DomainInterceptor") { "intercept: $oldUrl occur error and found newBackupDomain: $newBackupDomain for $backupDomain" }
                    val newUrl = newRequest.newBuilder().url(
                        newRequest.url.toString().replace(backupDomain, newBackupDomain)
                    ).build()
                    return try {
                        chain.proceed(newUrl)
                    } catch (e2: IOException) {
                        val switchMessage = { "intercept: $oldUrl  switch to backup e = $e" }
                        // The CDN step gets the retry's error and the new backup domain, not the
                        // first failure.
                        chain.switchToCdn(e2, newBackupDomain)
                    }
                }
            }
        }
    }


}
