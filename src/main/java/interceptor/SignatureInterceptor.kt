package interceptor

import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Signs each request: `X-Timestamp` (ms) and `X-Sign`, the MD5 hex of method, URL, body and
 * timestamp, taken before later interceptors change the request.
 */
object SignatureInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val ts = System.currentTimeMillis().toString()
        val body = Buffer().also { request.body?.takeUnless { b -> b.isOneShot() }?.writeTo(it) }.readUtf8()
        val digest = MessageDigest.getInstance("MD5").digest("${request.method}${request.url}$body$ts".toByteArray())
        val sign = digest.joinToString("") { "%02x".format(it) }
        return chain.proceed(request.newBuilder().header("X-Timestamp", ts).header("X-Sign", sign).build())
    }
}
