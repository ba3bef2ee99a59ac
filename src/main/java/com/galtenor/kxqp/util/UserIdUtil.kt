/*
 * Keeps the user id cached in memory and in the userInfo shared preferences, and fetches one from
 * the server when none is stored. loadUserId reads the preference into the cache, then either
 * reports the id at once or schedules requestUid on a background thread. requestUid runs under a
 * lock, checks the preference again, parses the uid attribute of an info element from the XML
 * reply, and persists it. getUserId reads the same cache but never triggers a request.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import android.util.Xml
import channel.ChannelInfo
import common.CoroutineLauncher
import java.io.StringReader
import java.util.concurrent.CountDownLatch
import org.xmlpull.v1.XmlPullParser
import app.network.ApiClient

object UserIdUtil {
    /**
     * Null means the preference has not been read yet. Once an empty string is cached, getUserId
     * keeps returning it until setUserId changes it.
     */
    private var userId: String? = null
    private val lock = Any()

    @JvmStatic
    fun getUserId(context: Context): String? {
        if (userId == null) {
            userId = context.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS).getString("uid", "")
        }
        return userId
    }

    fun getUserIdHash(context: Context): Int {
        return try {
            // Gives a non-negative hash for normal ids; an empty or missing id hashes to 0.
            Math.abs(getUserId(context).orEmpty().hashCode())
        } catch (e: Exception) {
            0
        }
    }

    fun loadUserId(context: Context, initCallback: ((String) -> Unit)? = null) {
        if (userId == null) {
            userId = context.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS).getString("uid", "")
        }
        // Null and empty ids both take the network path. In that case the callback fires later
        // from requestUid, and only if a usable id arrives.
        if (TextUtils.isEmpty(userId)) {
            ThreadUtil.execute {
                requestUid(context, initCallback)
            }
        } else {
            initCallback?.invoke(userId!!)
        }
    }

    private fun requestUid(context: Context, initCallback: ((String) -> Unit)?) {
        val lock = lock
        synchronized(lock) {
            val userInfoSP = context.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS)
            val uid = userInfoSP.getString("uid", "")
            // Checked again inside the lock, so a queued second request exits without a network
            // call once the first has stored an id.
            if (TextUtils.isEmpty(uid)) {
                val params = RequestParamsBuilder.buildCommonParams(context).apply {
                    this["vc"] = ChannelInfo.getVersionCode(context)
                    this["type"] = 4
                    this["data"] = DeviceInfoUtil.getDeviceData(context)
                    this["issl"] = 0
                }
                val url = RequestParamsBuilder.signUrl("https://api.userhost.example/genuser", params)
                // The latch makes this worker thread wait, still holding the lock, until the
                // coroutine finishes, so requests run one at a time.
                val done = CountDownLatch(1)
                CoroutineLauncher.launch {
                    runCatching {
                        val responseData = ApiClient.logService.fetchUrlBody(url)
                        ("requestUid: onSuccess: responseData = $responseData")
                        val factory = Xml.newPullParser().apply {
                            setInput(StringReader(responseData))
                        }
                        var eventType: Int = factory.eventType
                        var uid: String? = null
                        // Walks every parser event. If several info tags appear, the uid attribute
                        // of the last one wins.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            when (eventType) {
                                XmlPullParser.START_TAG -> {
                                    if ("info".equals(factory.name, true)) {
                                        uid = factory.getAttributeValue(null, "uid")
                                        ("uid=$uid")
                                    }
                                }
                            }
                            factory.next()
                            eventType = factory.eventType
                        }
                        // A missing, empty or "0" uid is discarded: nothing is saved and the
                        // callback is not invoked.
                        if (!TextUtils.isEmpty(uid) && "0" != uid) {
                            userInfoSP.edit().apply {
                                putString("uid", uid)
                                commit()
                            }
                            setUserId(uid)
                            initCallback?.invoke(uid!!)
                        }
                    }.onFailure {
                        ("requestUid: onError: throwable = $it")
                    }
                    // Placed outside runCatching so the latch is released on both success and
                    // failure; otherwise await below would never return.
                    done.countDown()
                }
                done.await()
            }
        }
    }

    fun setUserId(uid: String?) {
        userId = uid
    }
}
