/*
 * Appends cipher_mode with a fixed value to the query of any request whose URL lacks that
 * parameter; requests that already carry it go on unchanged.
 */
package app.retrofit.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 追加 cipher_mode 查询参数。
 *
 * 若请求 URL 中已具有该参数则直接通过，不重复追加。
 */
object CipherModeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        return if (original.url.queryParameter("cipher_mode") == null) {
            val newUrl = original.url.newBuilder()
                .addEncodedQueryParameter("cipher_mode", "20220110")
                .build()
            chain.proceed(chain.request().newBuilder().url(newUrl).build())
        } else chain.proceed(original)
    }
}
