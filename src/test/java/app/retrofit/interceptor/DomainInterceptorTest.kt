package app.retrofit.interceptor

import app.exception.SwitchException
import com.galtenor.kxqp.util.DomainFetcher
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's interceptors in front of a fake network that records what reaches it. */
@RunWith(RobolectricTestRunner::class)
class DomainInterceptorTest {
    private val sent = mutableListOf<Request>()

    private fun call(url: String, networkFails: Boolean) = OkHttpClient.Builder()
        .addInterceptor(CipherModeInterceptor)
        .addInterceptor(DomainInterceptor)
        .addInterceptor(DeviceUserHeaderInterceptor)
        .addInterceptor { chain ->
            val request = chain.request().also { sent += it }
            if (networkFails) throw IOException("connection reset")
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("ok".toResponseBody()).build()
        }
        .build().newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun requestGoesToTheBackupDomainWithItsHeaders() {
        DomainFetcher.getFetcher("switch.example").setBackupDomain("backup.example")

        call("https://api.switch.example/login?cipher_mode=7", networkFails = false).close()

        assertEquals("https://api.backup.example/login?cipher_mode=7", sent.single().url.toString())
        assertFalse(sent.single().header("device-user")!!.contains('\n'))
    }

    @Test
    fun failureWithNoCdnOrIpEndsInSwitchException() {
        val e = assertThrows(SwitchException::class.java) { call("https://api.nowhere.example/x", networkFails = true) }

        assertEquals("nowhere.example", e.domain)
        assertEquals("20220110", sent.single().url.queryParameter("cipher_mode"))
    }
}
