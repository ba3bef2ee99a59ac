/*
 * Forwards each request down the chain unchanged and returns whatever response comes back.
 */
package app.retrofit.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 直通拦截器。
 *
 * 不对请求做任何修改，仅中转。
 */
object PassThroughInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
