package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserIdUtilTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.shutdown()
    }

    @Test
    fun aMissingUidIsMadeByTheServerOnceAndKept() {
        val context = RuntimeEnvironment.getApplication()
        DataStore.init(context)
        server.enqueue(MockResponse().setBody("""<?xml version="1.0"?><result><info uid="4711"/></result>"""))
        server.start()
        System.setProperty("app.server.url", server.url("/").toString())
        val ids = LinkedBlockingQueue<String>()

        UserIdUtil.loadUserId(context) { ids.put(it) }
        assertEquals("4711", ids.poll(10, TimeUnit.SECONDS))
        val request = server.takeRequest()
        assertEquals("/genuser", request.requestUrl!!.encodedPath)
        assertEquals("4", request.requestUrl!!.queryParameter("type"))
        assertEquals("4711", context.getSharedPreferences("userInfo", 0).getString("uid", ""))

        UserIdUtil.setUserId(null)
        UserIdUtil.loadUserId(context) { ids.put(it) }
        assertEquals("4711", ids.poll())
        assertEquals(1, server.requestCount)
    }
}
