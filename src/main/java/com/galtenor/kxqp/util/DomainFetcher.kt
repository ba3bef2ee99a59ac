/*
 * Maps an API host's parent domain to a per-domain DomainFetcher that can swap it for a backup
 * domain and rewrite request URLs to match. The companion keeps one shared instance per parent
 * domain, filled once from the "domain_fetcher" preferences on the first getFetcher call, so
 * persisted switches survive restarts. When a request to the current domain fails,
 * requestBackupDomain or requestBackupDomainJson asks a service for a replacement under a
 * per-instance mutex, updates the in-memory value and its observable state, and persists the
 * mapping. rewriteUrl then puts the current domain in place of the original one in later URLs.
 */
package com.galtenor.kxqp.util

import android.text.TextUtils
import app.network.ApiClient
import app.prefs.CallbackPreference
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.BackupDomain
import com.galtenor.kxqp.model.BackupServiceDomain
import com.galtenor.kxqp.model.DomainException
import com.galtenor.kxqp.model.ResponseData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import prefs.SharedPrefsUtil
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 备用域名获取工具
 */
class DomainFetcher(val originDomain: String, backupDomain: String) {
    companion object {
        /**
         * 重写 url
         */
        fun rewriteUrl(originUrl: String): String {
            if (shouldSkipUrl(originUrl)) {
                return originUrl
            }
            val host = extractHost(originUrl)
            val fetcher = getFetcher(host.substring(host.indexOf('.') + 1))
            return fetcher.rewriteUrl(originUrl)
        }

        /**
         * Returns false for every input, so both the companion and instance rewriteUrl go on to
         * rewrite every URL they are given.
         */
        fun shouldSkipUrl(url: String): Boolean {
            return false
        }

        fun shouldSkipHttpUrl(httpUrl: HttpUrl): Boolean {
            return false
        }

        private fun extractHost(url: String): String {
            var result = url
            val s = "//"
            val startIndex = url.indexOf(s)
            if (startIndex != -1) {
                val endIndex = url.substring(startIndex + 2).indexOf("/")
                if (endIndex != -1) {
                    result = url.substring(startIndex + 2, startIndex + 2 + endIndex)
                }
            }
            return result
        }

        /**
         * Same keying as the companion rewriteUrl, but HttpUrl already supplies the parsed host,
         * so no string scanning is needed.
         */
        fun getFetcherForUrl(httpUrl: HttpUrl): DomainFetcher {
            var originDomain = httpUrl.host
            originDomain = originDomain.substring(originDomain.indexOf('.') + 1)
            return getFetcher(originDomain)
        }

        @Synchronized
        fun getFetcher(originDomain: String): DomainFetcher {
            // Persisted mappings are loaded before the first lookup so a stored backup domain is
            // applied rather than a fresh instance with an empty backup; getOrPut then returns the
            // same instance for every later call with that key, which the per-instance mutexes
            // rely on.
            synchronized(instances) {
                if (!isInitialized) {
                    loadDomainsFromPrefs()
                    isInitialized = true
                }
                return instances.getOrPut(originDomain) { DomainFetcher(originDomain, "") }
            }
        }

        /**
         * Each stored key is an original domain and its value the backup domain written by
         * writeDomainPreference.
         */
        private fun loadDomainsFromPrefs() {
            val preferences =
                SharedPrefsUtil.getSharedPreferences(DataStore.getContext(), "domain_fetcher")
            if (preferences != null) {
                preferences.all.forEach { (key, value) ->
                    instances[key] = DomainFetcher(key, "$value")
                }
            }
        }

        private val instances: MutableMap<String, DomainFetcher> = HashMap()
        private var isInitialized: Boolean = false

        // 备用模式下使用的模拟异常堆栈
        private const val MOCK_EXCEPTION =
            "java.net.UnknownHostException: Unable to resolve host \"api.service.example\": No address associated with hostname\nat java.net.Inet6AddressImpl.lookupHostByName(Inet6AddressImpl.java:111)\nat java.net.Inet6AddressImpl.lookupAllHostAddr(Inet6AddressImpl.java:90)\nat java.net.InetAddress.getAllByName(InetAddress.java:787)\nat okhttp3.q\$a\$a.a(Dns.kt:49)\nat okhttp3.internal.d.k.a(RouteSelector.kt:164)\nat okhttp3.internal.d.k.d(RouteSelector.kt:129)\nat okhttp3.internal.d.k.b(RouteSelector.kt:71)\nat okhttp3.internal.d.d.a(ExchangeFinder.kt:205)\nat okhttp3.internal.d.d.a(ExchangeFinder.kt:106)\nat okhttp3.internal.d.d.a(ExchangeFinder.kt:74)\nat okhttp3.internal.d.e.a(RealCall.kt:255)\nat okhttp3.internal.d.a.intercept(ConnectInterceptor.kt:32)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat okhttp3.internal.b.a.intercept(CacheInterceptor.kt:95)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat okhttp3.internal.e.a.intercept(BridgeInterceptor.kt:83)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat okhttp3.internal.e.j.intercept(RetryAndFollowUpInterceptor.kt:76)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat com.galtenor.kxqp.h.c.d.intercept(LogInterceptor.kt:31)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat com.galtenor.kxqp.h.c.c.intercept(DomainInterceptor.kt:37)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat com.galtenor.kxqp.h.c.b.intercept(DebugInterceptor.kt:23)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat com.galtenor.kxqp.h.c.a.intercept(CipherInterceptor.kt:18)\nat okhttp3.internal.e.g.a(RealInterceptorChain.kt:109)\nat okhttp3.internal.d.e.i(RealCall.kt:201)\nat okhttp3.internal.d.e\$a.run(RealCall.kt:517)\nat java.util.concurrent.ThreadPoolExecutor.runWorker(ThreadPoolExecutor.java:1162)\nat java.util.concurrent.ThreadPoolExecutor\$Worker.run(ThreadPoolExecutor.java:636)\nat java.lang.Thread.run(Thread.java:764)"

        /**
         * Stores the mapping only when the backup is non-empty and differs from the origin;
         * otherwise the key is removed, so the next process start loads no switch for that domain.
         */
        private fun writeDomainPreference(originDomain: String, backupDomain: String) {
            if (!TextUtils.isEmpty(backupDomain) && originDomain != backupDomain) {
                SharedPrefsUtil.putString(
                    DataStore.getContext(),
                    "domain_fetcher",
                    originDomain,
                    backupDomain
                )
            } else {
                SharedPrefsUtil.remove(
                    DataStore.getContext(),
                    "domain_fetcher",
                    originDomain
                )
            }
        }

        /**
         * Renders the printed stack trace, causes included, into a string for the report sent with
         * a backup-domain request.
         */
        fun stackTraceToString(throwable: Throwable): String {
            val stringWriter = StringWriter()
            throwable.printStackTrace(PrintWriter(stringWriter))
            return stringWriter.buffer.toString()
        }
    }

    /**
     * Volatile because getCurrentDomain and rewriteUrl read it without holding a lock, while the
     * fetch paths write it under their mutexes.
     */
    @Volatile
    private var backupDomain: String = backupDomain
    /**
     * Observable copy of the backup domain, updated by setBackupDomain only when the value
     * actually changes.
     */
    val backupDomainState = CallbackPreference(backupDomain)


    /**
     * Separate locks keep each request path to one call at a time per domain without the two paths
     * blocking each other.
     */
    private val fetchMutex = Mutex()
    private val fetchJsonMutex = Mutex()

    suspend fun requestBackupDomain(failDomain: String, e: Exception): String {
        fetchMutex.withLock {
            // 比较域名
            if (!TextUtils.equals(failDomain, getCurrentDomain())) {
                return getCurrentDomain()
            }
            // In backup mode the report carries the fixed MOCK_EXCEPTION text instead of the real
            // stack trace of e.
            val mock = ConnectionModeManager.isBackupMode()
            val domainException = DomainException(
                failDomain, if (mock) {
                    MOCK_EXCEPTION
                } else {
                    stackTraceToString(e)
                }
            )
            try {
                val responseData: ResponseData<BackupDomain> =
                    ApiClient.authService.fetchBackupDomain(domainException)
                "getBackupDomain: onSuccess: responseData = $responseData"
                if (responseData.isSuccess()) {
                    val backupDomain: BackupDomain =
                        responseData.data!!
                    // Three outcomes: a valid answer is adopted and persisted; an invalid one with
                    // an empty domain falls back to originDomain; an invalid non-empty one is
                    // returned for this call only, without being stored.
                    return if (backupDomain.isValid()) {
                        if (getCurrentDomain() != backupDomain.domain) {
                            setBackupDomain(backupDomain.domain)
                            writeDomainPreference(originDomain, backupDomain.domain)
                        }
                        getCurrentDomain()
                    } else if (TextUtils.isEmpty(backupDomain.domain)) {
                        originDomain
                    } else {
                        backupDomain.domain
                    }
                }
            } catch (ex: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed by the
                // generic catch below.
                throw ex
            } catch (ex: Exception) {
                "getBackupDomain: onError: e = $ex"
            }
            // An unsuccessful response or any other exception leaves state unchanged and hands
            // back the domain that failed.
            return failDomain
        }
    }

    suspend fun requestBackupDomainJson(failDomain: String): String {
        fetchJsonMutex.withLock {
            // 比较域名
            if (!TextUtils.equals(failDomain, getCurrentDomain())) {
                return getCurrentDomain()
            }

            try {
                val responseData: BackupServiceDomain =
                    ApiClient.retryService.fetchBackupServiceDomain()
                "getBackupDomainJson: onSuccess: responseData = $responseData"
                // Unlike requestBackupDomain, the answer is adopted without a validity check; an
                // empty domain clears the backup, so getCurrentDomain falls back to originDomain
                // and the stored mapping is removed.
                if (getCurrentDomain() != responseData.domain) {
                    setBackupDomain(responseData.domain)
                    writeDomainPreference(originDomain, responseData.domain)
                }
                return getCurrentDomain()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                "getBackupDomainJson: onError: e = $ex"
            }
            return failDomain
        }
    }

    fun setBackupDomain(value: String) {
        if (backupDomain != value) {
            backupDomain = value
            backupDomainState.setValue(value)
        }
    }

    fun getCurrentDomain(): String {
        // An empty backup means no switch is active.
        return if (TextUtils.isEmpty(backupDomain)) originDomain else backupDomain
    }

    fun rewriteUrl(originUrl: String): String {
        if (shouldSkipUrl(originUrl)) {
            return originUrl
        }
        return if (originDomain != getCurrentDomain()) {
            originUrl.replace(originDomain, getCurrentDomain())
        } else {
            originUrl
        }
    }
}
