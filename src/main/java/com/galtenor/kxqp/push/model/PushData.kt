/*
 * Models a push message decoded from a notification Intent extra and keeps parsed messages in a
 * process-wide cache. parseFromIntent passes the extra through Base64Util.decodeBase64 and reads
 * the result as JSON with Gson. It then stamps a unique ID and a source code on the result and
 * stores it under that ID. findCachedFromIntent and removeFromIntent later look the message up by
 * the "push_unique_id" int extra, so an Intent must carry that ID before either finds anything.
 * Cache misses come back as the shared EMPTY instance, which isEmpty detects by value.
 */
package com.galtenor.kxqp.push.model

import android.content.Intent
import android.text.TextUtils
import app.ext.orDefault
import app.manage.Base64Util
import com.galtenor.kxqp.util.JsonUtil
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

class PushData() : Serializable {

    /**
     * Gson skips transient fields, so this is never read from JSON; only assignUniqueId sets it,
     * and its value is the cache key.
     */
    @Transient
    @Expose
    private var assignID: Int = 0

    /**
     * Transient like assignID; stays 0 until parseData sets 3 (serverStr present), 1 (id present)
     * or 2 (neither).
     */
    @Expose
    @Transient
    private var source: Int = 0


    @SerializedName(value = "click_pkg")
    private var clickPkg: String? = null

    fun getClickPkg(): String? {
        return clickPkg
    }

    @SerializedName(value = "click_url")
    private var clickUrl: String? = null

    fun getClickUrl(): String? {
        return clickUrl
    }

    @SerializedName(value = "content")
    private var content: String = ""

    fun getContent(): String {
        return content
    }

    @SerializedName(value = "id")
    private var id: String? = null

    fun getId(): String? {
        return id
    }
    /**
     * Built from serverStr on first access and then kept; a JsonSyntaxException gives null, while
     * any other exception from fromJson reaches the caller of getPushBi.
     */
    @get:JvmName("lazyPushBi")
    private val pushBi: PushDataBi? by lazy {
        var bi: PushDataBi? = null
        try {
            bi = JsonUtil.getGson().fromJson<PushDataBi>(serverStr, PushDataBi::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        bi
    }

    fun getPushBi(): PushDataBi? {
        return pushBi
    }

    /**
     * Set when the object is constructed; for a Gson-parsed instance that is the moment of
     * parsing, because the class has a no-arg constructor. assignUniqueId depends on it.
     */
    @Transient
    @Expose
    private val createTime: Long = System.currentTimeMillis()

    fun getCreateTime(): Long {
        return createTime
    }
    @SerializedName(value = "serverStr")
    private var serverStr: String = ""

    fun getServerStr(): String {
        return serverStr
    }

    @SerializedName(value = "title")
    private var title: String = ""

    fun getTitle(): String {
        return title
    }

    @SerializedName(value = "type")
    private var type: Int = 0

    fun getType(): Int {
        return type
    }

    @SerializedName(value = "uid")
    private var uid: Int = 0

    fun getUid(): Int {
        return uid
    }

    fun getUniqueId(): Int {
        return assignID
    }

    /**
     * True only for sources 1 and 3; the fallback 2 and the default 0 both count as unknown.
     */
    fun hasKnownSource() = isIdSource() || isServerSource()

    fun isIdSource() = source == 1

    fun isServerSource() = source == 3

    fun setContent(content: String) {
        this.content = content
    }

    fun setSource(value: Int) {
        source = value
    }

    fun setTitle(title: String) {
        this.title = title
    }

    /**
     * Compares the JSON fields plus assignID but not source or createTime, so two parses of one
     * payload differ whenever their assignIDs differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != PushData::class.java) return false
        other as PushData
        if (id != other.id) return false
        if (type != other.type) return false
        if (title != other.title) return false
        if (content != other.content) return false
        if (clickUrl != other.clickUrl) return false
        if (clickPkg != other.clickPkg) return false
        if (uid != other.uid) return false
        if (assignID != other.assignID) return false
        if (serverStr != other.serverStr) return false

        return true
    }

    /**
     * Codes 1 to 7 map to fixed labels; 0, negatives and anything above 7 give TYPE_UNKNOWN.
     */
    fun getTypeName(): String {
        val name = when (type) {
            1 -> "TYPE_VIP"
            2 -> "TYPE_VIP_DIALOG"
            3 -> "TYPE_START_APP"
            4 -> "TYPE_MAIN"
            5 -> "TYPE_WEB"
            6 -> "TYPE_ADD_AND_START"
            7 -> "TYPE_DISCOUNT_VIP_DIALOG"
            else -> "TYPE_UNKNOWN"
        }
        return name
    }

    /**
     * Hashes the same nine fields that equals compares, so equal objects share a hash.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + type
        result = 31 * result + title.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + (clickUrl?.hashCode() ?: 0)
        result = 31 * result + (clickPkg?.hashCode() ?: 0)
        result = 31 * result + uid
        result = 31 * result + assignID
        result = 31 * result + serverStr.hashCode()
        return result
    }

    /**
     * A fresh PushData() equals EMPTY until setTitle or setContent changes a text, while a parsed
     * instance carries the assignID it was stamped with.
     */
    fun isEmpty(): Boolean = this == EMPTY

    /**
     * Hashes "#" + id + createTime: for example, id "42" and createTime 1000 give
     * "#421000".hashCode(), and a null id becomes "#null". Returns this for chaining.
     */
    fun assignUniqueId(): PushData {
        assignID = ("#".plus(id) + createTime).hashCode()
        return this
    }

    override fun toString(): String {
        return "PushData(id=$id, type=$type, title=$title, content=$content, clickUrl=$clickUrl, clickPkg=$clickPkg, uid=$uid, uniqueId=$assignID, serverStr='$serverStr')"
    }

    companion object {
        /**
         * Empty input returns EMPTY without decoding. A failed JSON parse falls back to a fresh
         * PushData, which then gets an ID and a source like any parsed push.
         */
        private fun parseData(data: String): PushData {
            if (TextUtils.isEmpty(data)) {
                return EMPTY
            }

            val newData = Base64Util.decodeBase64(data)
            var en: PushData? = null
            try {
                en = JsonUtil.getGson().fromJson<PushData>(newData, PushData::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            val target = PushData()
            val push = orDefault(en, target)
            // The ID must be assigned before parseFromIntent stores the object, since pushCache is
            // keyed by it.
            push.assignUniqueId()
            push.setSource(
                when {
                    // serverStr is checked first, so a payload with both serverStr and id gets
                    // source 3.
                    !TextUtils.isEmpty(push.getServerStr()) -> /*Server*/3
                    push.getId()?.isNotEmpty() == true -> /*ID*/1
                    else -> 2
                }
            )
            return push
        }

        /**
         * Shared sentinel for empty input and cache misses. Calling setTitle or setContent on it
         * would change what every isEmpty call compares against.
         */
        private val EMPTY = PushData()


        /**
         * Thread-safe map from unique ID to parsed push. Entries leave only through
         * removeFromIntent, and a later parse with the same ID replaces the earlier entry.
         */
        private val pushCache = ConcurrentHashMap<Int, PushData>()
        private fun getCachedByUniqueId(uniqueId: Int) =
            orDefault(pushCache[uniqueId], EMPTY)

        private fun getNotificationData(intent: Intent) = intent.getStringExtra("zm_notification_data")
        /**
         * A missing extra reads as 0, which finds nothing unless an entry was stored under key 0.
         */
        private fun getUniqueIdExtra(intent: Intent) = intent.getIntExtra("push_unique_id", 0)
        private fun removeCachedByUniqueId(uniqueId: Int): PushData {
            return orDefault(pushCache.remove(uniqueId), EMPTY)
        }

        fun parseFromIntent(intent: Intent): PushData {
            val data = getNotificationData(intent)
            // An empty or absent extra returns a fresh empty PushData (the caller may set its
            // texts) and stores nothing in the cache.
            if (TextUtils.isEmpty(data)) {
                return PushData()
            }
            val parseData = parseData(data!!)
            // Stored under the freshly assigned ID; later Intents need this value in
            // push_unique_id for lookup or removal.
            pushCache[parseData.getUniqueId()] = parseData
            return parseData
        }

        /**
         * Leaves the entry in place, so repeated lookups return the same instance until
         * removeFromIntent takes it out.
         */
        fun findCachedFromIntent(intent: Intent): PushData {
            val uniqueId = getUniqueIdExtra(intent)
            return getCachedByUniqueId(uniqueId)
        }

        fun removeFromIntent(intent: Intent): PushData {
            val uniqueId = getUniqueIdExtra(intent)
            return removeCachedByUniqueId(uniqueId)
        }
    }
}
