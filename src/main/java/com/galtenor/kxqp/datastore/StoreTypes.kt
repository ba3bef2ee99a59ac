package com.galtenor.kxqp.datastore

import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/** Install attribution, read from the JSON that [DataStore.attributionData] holds. */
class Attribution(private val json: JSONObject) {
    fun mediaSource(): String = json.optString("mediaSource")
    fun campaign(): String = json.optString("campaign")
    fun adSet(): String = json.optString("adSet")
}

/** A CDN node: connections to [domain] name [optimalIp] for SNI and the certificate check. */
class CdnInfo(private val domain: String, private val optimalIp: String?) {
    fun domain() = domain
    fun optimalIp() = optimalIp
}

class IpCdnResponse(private val cdnInfos: List<CdnInfo> = emptyList()) {
    fun cdnInfos() = cdnInfos
}

/** Fallbacks per API host: a CDN host and a direct IP. */
class IpCdnConfig(val list: List<Entry> = emptyList()) {
    class Entry(val host: String, val ip: String?, val cdn: String?)
}

/** Packages waiting for the notification-permission prompt. */
class PendingPackages {
    private val queue = ConcurrentLinkedQueue<String>()
    fun add(packageName: String) = queue.add(packageName)
    fun hasPending() = queue.isNotEmpty()
    fun peek(): String = queue.peek().orEmpty()
    fun clear() = queue.clear()
}
