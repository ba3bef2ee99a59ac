package dns

import android.content.SharedPreferences

import com.galtenor.kxqp.datastore.DataStore

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import app.spconfig.IpCdnDnsConfigKey
import prefs.SharedPrefsUtil

import common.CoroutineLauncher

/** Debug log entry point; messages are discarded. */
private fun String.d() {}

class CustomDns(
    private val defaultDns: Dns
) : Dns {
    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the explicit
     * getPrefs() function below; the lazy store is first touched by the init block.
     */
    @get:JvmName("prefs")
    private val prefs by lazy { createPrefs() }
    /**
     * Used only by doLookup for the DoH request.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Age limit for a remembered per-host resolver choice: 3 days is 259,200,000 ms, after which
     * lookup starts again from the first resolver.
     */
    private val cacheTtlMillis = TimeUnit.DAYS.toMillis(3)

    enum class ResolverType {
        DEFAULT, GOOGLE, CLOUDFLARE, DNS_OVER_HTTPS
    }

    internal data class HostResolverCacheEntry(
        val resolverType: ResolverType,
        var updateTime: Long
    )

    /**
     * Host to the resolver that last won, filled from preferences at init and updated by lookup.
     */
    private val resolverCache = ConcurrentHashMap<String, HostResolverCacheEntry>()

    private val defaultResolverOrder = listOf(
        ResolverType.DEFAULT,
        ResolverType.GOOGLE,
        ResolverType.CLOUDFLARE,
        ResolverType.DNS_OVER_HTTPS
    )

    /**
     * expireTime is an absolute epoch time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private data class DnsCacheEntry(
        val addresses: List<InetAddress>,
        val expireTime: Long
    )

    /**
     * One map is created per enum value up front, so resolverCaches[type] is non-null for every
     * type.
     */
    private val resolverCaches = ConcurrentHashMap<ResolverType, ConcurrentHashMap<String, DnsCacheEntry>>().apply {
        ResolverType.values().forEach { put(it, ConcurrentHashMap()) }
    }

    /**
     * For example, a Google answer stored at time t is served from cache until t + 600,000 ms.
     */
    private val resolverTtls = mapOf(
        ResolverType.DEFAULT to TimeUnit.MINUTES.toMillis(5),
        ResolverType.GOOGLE to TimeUnit.MINUTES.toMillis(10),
        ResolverType.CLOUDFLARE to TimeUnit.MINUTES.toMillis(10),
        ResolverType.DNS_OVER_HTTPS to TimeUnit.MINUTES.toMillis(15)
    )

    @Volatile
    private var failCount = 0
    /**
     * Epoch millis until which DoH is skipped; 0 means no cooldown.
     */
    @Volatile
    private var cooldownUntil = 0L
    /**
     * After 3 failures DoH is skipped for 10 minutes (600,000 ms).
     */
    private val maxFailures = 3
    private val cooldownMillis = TimeUnit.MINUTES.toMillis(10)

    /**
     * Persisted state is loaded before any lookup, so remembered choices and an active cooldown
     * survive a process restart.
     */
    init {
        "[init] loadHostnameResolverCacheFromMMKV start".d()
        loadResolverCache()
        loadDohState()
        "[init] loadHostnameResolverCacheFromMMKV done, cache size: ${resolverCache.size}".d()
    }

    private fun getPrefs(): SharedPreferences {
        return prefs
    }

    private fun launchInAppScope(block: suspend () -> Unit) {
        CoroutineLauncher.launch { block() }
    }

    private fun loadDohState() {
        failCount = getPrefs().getInt("dns_over_https_fail_count", 0)
        cooldownUntil = getPrefs().getLong("dns_over_https_cooldown_until", 0)
        "[mmkv] load DNS_OVER_HTTPS state: failCount=$failCount, cooldownUntil=$cooldownUntil".d()
    }

    private fun saveDohState() {
        getPrefs().edit()
            .putInt("dns_over_https_fail_count", failCount)
            .putLong("dns_over_https_cooldown_until", cooldownUntil)
            .apply()
        "[mmkv] save DNS_OVER_HTTPS state: failCount=$failCount, cooldownUntil=$cooldownUntil".d()
    }

    /**
     * Keys look like "dns_hostname_resolver_cache_<host>" holding JSON; the try wraps the whole
     * loop, so one bad entry (malformed JSON, unknown enum name, non-string value) stops loading
     * the rest, while entries already read stay in the map.
     */
    private fun loadResolverCache() {
        try {
            // 遍历所有以 "dns_hostname_resolver_cache_" 开头的 key
            val allEntries = getPrefs().all
            allEntries.keys.filter { it.startsWith("dns_hostname_resolver_cache_") }.forEach { key ->
                val host = key.removePrefix("dns_hostname_resolver_cache_")
                val json = getPrefs().getString(key, null) ?: return@forEach
                val obj = JSONObject(json)
                val type = ResolverType.valueOf(obj.getString("resolverType"))
                val time = obj.getLong("updateTime")
                resolverCache[host] = HostResolverCacheEntry(type, time)
                "[mmkv] load cache: $host -> $type, updateTime=$time".d()
            }
        } catch (e: Exception) {
            "[mmkv] load cache error: ${e.message}".d()
        }
    }

    private fun lookupDefaultDns(hostname: String): List<InetAddress> {
        "[lookupDefaultDns] $hostname".d()
        return defaultDns.lookup(hostname)
    }

    /**
     * Servers are tried in order and the first non-empty A-record list is returned; the thrown
     * message carries only the last error seen.
     */
    private fun lookupBySimpleResolver(
        hostname: String,
        timeout: Long,
        dnsName: String,
        dnsServers: List<String>
    ): List<InetAddress> {
        var lastException: Throwable? = null
        
        // 尝试使用所有提供的DNS服务器
        for (dnsServer in dnsServers) {
            try {
                "[lookupBySimpleResolver] $hostname via $dnsName/$dnsServer".d()
                val lookup = org.xbill.DNS.Lookup(hostname, org.xbill.DNS.Type.A)
                val resolver = org.xbill.DNS.SimpleResolver(dnsServer)
                // The millisecond timeout becomes whole seconds: 2000 gives 2, and any value under
                // 1000 gives 0.
                resolver.setTimeout((timeout / 1000).toInt()) // 秒
                lookup.setResolver(resolver)
                val records = lookup.run()
                // Lookup.run() returns null when no records come back, which is turned into an
                // error for this server.
                if (records == null) {
                    throw UnknownHostException("Unable to resolve host $hostname, dns,$dnsName,$dnsServer")
                }
                val addresses = mutableListOf<InetAddress>()
                for (record in records) {
                    if (record is org.xbill.DNS.ARecord) {
                        addresses.add(record.address)
                    }
                }
                
                // A reply without A records falls through to the next server without setting
                // lastException.
                if (addresses.isNotEmpty()) {
                    "[lookupBySimpleResolver] $hostname via $dnsName/$dnsServer success: ${addresses.map { it.hostAddress }}".d()
                    return addresses
                }
            } catch (e: Throwable) {
                lastException = e
                "[lookupBySimpleResolver] $hostname via $dnsName/$dnsServer fail: ${e.message}".d()
            }
        }
        
        "[lookupBySimpleResolver] $hostname all $dnsName servers failed: ${lastException?.message}".d()
        throw UnknownHostException("Unable to resolve host $hostname, dns,$dnsName, all servers failed: ${lastException?.message}")
    }

    private fun lookupSingle(hostname: String, resolverType: ResolverType): List<InetAddress> {
        "[singleLookup] $hostname use $resolverType".d()
        // Throwing here makes lookup move on; for names containing cloudflare-dns.com CLOUDFLARE
        // is the last resolver tried.
        if (resolverType == ResolverType.CLOUDFLARE && hostname.contains("cloudflare-dns.com", ignoreCase = true)) {
            throw UnknownHostException("Skip CLOUDFLARE for cloudflare-dns.com to avoid recursion")
        }
        val cache = resolverCaches[resolverType]
        val entry = cache?.get(hostname)
        if (entry != null && System.currentTimeMillis() < entry.expireTime) {
            "[singleLookup] $hostname $resolverType cache hit: ${entry.addresses.map { it.hostAddress }}".d()
            if(entry.addresses.isNotEmpty()) {
                if(entry.addresses.any { it.hostAddress == "127.0.0.1" }) {
                    "[singleLookup] $hostname $resolverType cache invalid: contains 127.0.0.1".d()
                    cache?.remove(hostname)
                } else {
                    return entry.addresses
                }
            } else {
                return entry.addresses
            }
        } else if (entry != null) {
            cache?.remove(hostname)
            "[singleLookup] $hostname $resolverType cache expired".d()
        }

        val result = when (resolverType) {
            ResolverType.DEFAULT -> lookupDefaultDns(hostname)
            ResolverType.GOOGLE -> lookupBySimpleResolver(hostname, 2000, "Google", listOf("8.8.8.8"))
            ResolverType.CLOUDFLARE -> lookupBySimpleResolver(hostname, 2000, "Cloudflare", listOf("1.1.1.1"))
            ResolverType.DNS_OVER_HTTPS -> lookupDnsOverHttps(hostname)
        }
        
        // A loopback answer counts as a failure and is not cached, so lookup tries the next
        // resolver.
        if (result.any { it.hostAddress == "127.0.0.1" }) {
            "[singleLookup] $hostname $resolverType invalid: contains 127.0.0.1".d()
            throw UnknownHostException("解析结果包含127.0.0.1, 视为无效: $hostname, $resolverType")
        }
        
        // The five-minute fallback applies only to a type missing from resolverTtls.
        val expireTime = System.currentTimeMillis() + (resolverTtls[resolverType] ?: TimeUnit.MINUTES.toMillis(5))
        cache?.put(
            hostname,
            DnsCacheEntry(result, expireTime)
        )
        "[singleLookup] $hostname $resolverType cache set: ${result.map { it.hostAddress }}, expire=$expireTime".d()
        return result
    }

    /** Names resolved through the resolver chain below; any other name goes to [defaultDns]. */
    private var hosts: Set<String> = emptySet()

    /**
     * Replaces the whole set; duplicate names collapse, and names left out bypass every cache and
     * resolver here.
     */
    fun setHosts(hosts: List<String>) {
        this.hosts = hosts.toSet()
    }

    /**
     * Walks resolverOrder from startIndex; the first success is returned and its resolver
     * remembered, and if all fail the last error is put into one UnknownHostException.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname !in hosts) return defaultDns.lookup(hostname)
        val now = System.currentTimeMillis()
        "[lookup] hostname=$hostname, cache size=${resolverCache.size}".d()
        val cached = resolverCache[hostname]
        // DoH is left out for these names because doLookup itself sends its query to
        // cloudflare-dns.com.
        val resolverOrder = if (hostname.contains("cloudflare-dns.com", ignoreCase = true)) {
            listOf(ResolverType.DEFAULT, ResolverType.GOOGLE, ResolverType.CLOUDFLARE)
        } else {
            defaultResolverOrder
        }

        // Example: GOOGLE chosen one day ago gives startIndex 1, skipping DEFAULT; four days ago
        // gives 0; a remembered type missing from this order gives -1, raised to 0.
        val startIndex: Int = if (cached == null || now - cached.updateTime >= cacheTtlMillis) {
            "[lookup] cache expired: $hostname, resolverType=${cached?.resolverType}, updateTime=${cached?.updateTime}".d()
            0
        } else {
            "[lookup] cache hit: $hostname, resolverType=${cached.resolverType}, updateTime=${cached.updateTime}".d()
            resolverOrder.indexOf(cached.resolverType).coerceAtLeast(0)
        }

        var lastException: Exception? = null
        for (i in startIndex until resolverOrder.size) {
            val resolverType = resolverOrder[i]
            // A skip during cooldown changes neither the counters nor lastException.
            if (resolverType == ResolverType.DNS_OVER_HTTPS) {
                val now2 = System.currentTimeMillis()
                if (cooldownUntil > now2) {
                    "[lookup] DNS_OVER_HTTPS in cooldown, skip. Until: $cooldownUntil, now: $now2".d()
                    continue
                }
            }
            "[lookup] try resolver: $resolverType for $hostname".d()
            try {
                val result = lookupSingle(hostname, resolverType)
                // A DoH success clears the counters, and the cleared state is persisted in the
                // background.
                if (resolverType == ResolverType.DNS_OVER_HTTPS && (failCount > 0 || cooldownUntil > 0)) {
                    synchronized(this) {
                        failCount = 0
                        cooldownUntil = 0
                    }
                    launchInAppScope {
                        saveDohState()
                    }
                }
                try {
                    // The entry is written only when the winning resolver changes, so updateTime
                    // stays at the time that resolver first won; `now` is the time taken when
                    // lookup began.
                    if (resolverCache[hostname]?.resolverType != resolverType) {
                        val entry = HostResolverCacheEntry(resolverType, now)
                        resolverCache[hostname] = entry
                        saveCacheEntry(hostname, entry)
                        "[lookup] update cache: $hostname -> $resolverType @ $now".d()
                    }
                    "[lookup] success: $hostname -> $resolverType, result=${result.map { it.hostAddress }}".d()
                    return result
                } catch (e: Exception) {
                    lastException = e
                }
            } catch (e: Exception) {
                lastException = e
            }
            // Example: the third straight failure at time T sets cooldownUntil to T + 600,000;
            // failCount is not cleared then, so after the cooldown one more failure starts a new
            // cooldown until DoH succeeds.
            if (resolverType == ResolverType.DNS_OVER_HTTPS) {
                synchronized(this) {
                    failCount++
                    "[lookup] DNS_OVER_HTTPS fail count: $failCount".d()
                    if (failCount >= maxFailures) {
                        cooldownUntil = System.currentTimeMillis() + cooldownMillis
                        "[lookup] DNS_OVER_HTTPS enter cooldown until $cooldownUntil".d()
                    }
                }
                launchInAppScope {
                    saveDohState()
                }
            }
            "[lookup] fail: $hostname -> $resolverType, error=${lastException?.message}".d()
        }
        "[lookup] all resolvers failed: $hostname".d()
        throw UnknownHostException("无法解析域名: $hostname" + (lastException?.message?.let { ", last error: $it" } ?: ""))
    }

    /**
     * The in-memory map is already updated by the caller; only the preferences write runs in the
     * coroutine.
     */
    private fun saveCacheEntry(hostname: String, entry: HostResolverCacheEntry) {
        launchInAppScope {
            try {
                val obj = JSONObject()
                obj.put("resolverType", entry.resolverType.name)
                obj.put("updateTime", entry.updateTime)
                val key = "dns_hostname_resolver_cache_" + hostname
                getPrefs().edit().putString(key, obj.toString()).apply()
                "[mmkv] save cache: $hostname -> ${entry.resolverType}, updateTime=${entry.updateTime}".d()
            } catch (e: Exception) {
                "[mmkv] save cache error: $hostname, ${e.message}".d()
            }
        }
    }

    /**
     * Keeps addresses under "dns_over_https_cache_<host>", a comma-joined list of IP literals,
     * with its store time under the same key plus "_time"; a copy younger than 15 minutes is
     * returned at once and refreshed in the background.
     */
    private fun lookupDnsOverHttps(hostname: String): List<InetAddress> {
        "[lookupDnsOverHttps] $hostname".d()
        val cacheKey = "dns_over_https_cache_" + hostname
        val cacheTimeKey = cacheKey + "_time"
        
        var cachedResult = getPrefs().getString(cacheKey, null)
        val cachedTime: Long = getPrefs().getLong(cacheTimeKey, 0L)
        
        if (!cachedResult.isNullOrEmpty()) {
            val currentTime = System.currentTimeMillis()
            val cacheTimeValidMillis = resolverTtls[ResolverType.DNS_OVER_HTTPS]!!
            if (currentTime - cachedTime < cacheTimeValidMillis) {
                // The stored values are IP literals, so InetAddress.getByName only parses them
                // without a network query.
                val addresses = cachedResult.split(",").map { InetAddress.getByName(it) }
                "[lookupDnsOverHttps] $hostname cache hit: ${addresses.map { it.hostAddress }}".d()
                launchInAppScope {
                    try {
                        val newResult = doLookup(hostname)
                        if (newResult.isNotEmpty()) {
                            val newCached = newResult.joinToString(",")
                            // The time is rewritten only when the addresses changed, so an
                            // unchanged answer still expires 15 minutes after it was last stored.
                            if (newCached != cachedResult) {
                                getPrefs().edit()
                                    .putString(cacheKey, newCached)
                                    .putLong(cacheTimeKey, System.currentTimeMillis())
                                    .apply()
                                "[lookupDnsOverHttps] $hostname async cache update success: $newCached".d()
                            }
                        }
                    } catch (e: Exception) {
                        "[lookupDnsOverHttps] $hostname async cache update failed: ${e.message}".d()
                    }
                }
                
                return addresses
            }
        }
        
        // Cache miss or stale copy: the query blocks the caller, and the answer is stored for the
        // next call.
        val result = doLookup(hostname)
        val addresses = result.map { InetAddress.getByName(it) }
        val cacheData = result.joinToString(",")
        getPrefs().edit()
            .putString(cacheKey, cacheData)
            .putLong(cacheTimeKey, System.currentTimeMillis())
            .apply()
        "[lookupDnsOverHttps] $hostname success: ${addresses.map { it.hostAddress }}".d()
        return addresses
    }

    /**
     * Uses the DNS JSON API: the Status field is the DNS response code, with 0 meaning no error,
     * and only type 1 (A) answers are kept.
     */
    private fun doLookup(hostname: String): List<String> {
        val url = "https://cloudflare-dns.com/dns-query?name=$hostname&type=A"
        val request = Request.Builder()
            .url(url)
            .header("accept", "application/dns-json")
            .build()
        
        val response = httpClient.newCall(request).execute()
        // The failed response is closed here; on success, reading the body with string() consumes
        // and closes it.
        if (!response.isSuccessful) {
            "[requestDnsOverHttps] $hostname fail: code=${response.code}".d()
            response.close()
            throw UnknownHostException("DNS-over-HTTPS request failed with code: ${response.code}")
        }

        val responseBody = response.body?.string()
            ?: throw UnknownHostException("Empty response")
            
        val json = JSONObject(responseBody)
        if (json.getInt("Status") != 0) {
            "[requestDnsOverHttps] $hostname fail: status=${json.getInt("Status")}".d()
            throw UnknownHostException("DNS-over-HTTPS returned error status: ${json.getInt("Status")}")
        }

        // getJSONArray throws a JSONException when the reply has no Answer array; lookup catches
        // it as a general Exception.
        val answers = json.getJSONArray("Answer")
        val results = mutableListOf<String>()
        
        for (i in 0 until answers.length()) {
            val answer = answers.getJSONObject(i)
            // Other record types, such as CNAME (type 5), are skipped.
            if (answer.getInt("type") == 1) { // A record
                results.add(answer.getString("data"))
            }
        }
        
        if (results.isEmpty()) {
            "[requestDnsOverHttps] $hostname no A records".d()
            throw UnknownHostException("No A records found for host: $hostname")
        }
        return results
    }

    /**
     * Each name gets its own coroutine that runs the full lookup to warm the caches and remembered
     * resolver choices; failures are only logged.
     */
    fun preResolveDomains(domains: List<String>) {
        for (domain: String in domains) {
            launchInAppScope {
                try {
                    lookup(domain)
                    "[preResolve] $domain success".d()
                } catch (e: Exception) {
                    "[preResolve] $domain fail: ${e.message}".d()
                }
            }
        }
    }

    companion object {
        /**
         * Opens the preferences store named by IpCdnDnsConfigKey.spName, which holds every
         * persisted key read and written above.
         */
        private fun createPrefs(): SharedPreferences {
            return SharedPrefsUtil.getSharedPreferences(DataStore.getContext(), IpCdnDnsConfigKey.spName)
        }
    }
}
