package app.network

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientServerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.shutdown()
    }

    @Test
    fun serverSettingSendsServiceCallsToTheLocalServer() = runBlocking {
        // every request gets this answer: the app's own start-up calls may reach the server too
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"code":1,"msg":"ok","data":{"order":"A1"}}""")
        }
        server.start()
        System.setProperty("app.server.url", server.url("/").toString())

        val answer = ApiClient.primaryService.checkOrder(JSONObject().put("token", "t1"))

        val request = generateSequence { server.takeRequest() }.first { it.requestUrl!!.encodedPath == "/checkorder" }
        assertEquals("POST /checkorder", "${request.method} ${request.requestUrl!!.encodedPath}")
        assertEquals("""{"token":"t1"}""", request.body.readUtf8())
        assertEquals("20220110", request.requestUrl!!.queryParameter("cipher_mode"))
        assertEquals("com.galtenor.multiaccount", request.requestUrl!!.queryParameter("pkg"))
        listOf("device-user", "X-Sign", "X-Timestamp", "X-Request-Id").forEach { assertNotNull(it, request.getHeader(it)) }
        assertEquals(1, answer.code)
        assertEquals(mapOf("order" to "A1"), answer.data)

        server.shutdown()
        assertThrows(IOException::class.java) { runBlocking { ApiClient.primaryService.checkOrder(JSONObject()) } }
        Unit
    }
}
