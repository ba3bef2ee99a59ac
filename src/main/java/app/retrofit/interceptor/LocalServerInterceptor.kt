package app.retrofit.interceptor

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Setting -Dapp.server.url=http://127.0.0.1:PORT sends every request, whatever its host, to that
 * replacement server (same path and query). Clients with DomainInterceptor get this through it;
 * the others add this interceptor.
 */
object LocalServerInterceptor : Interceptor {
    fun localRequest(request: Request): Request? = System.getProperty("app.server.url")?.toHttpUrlOrNull()?.let { server ->
        request.newBuilder().url(request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()).build()
    }

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(localRequest(chain.request()) ?: chain.request())
}
