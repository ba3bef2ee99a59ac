package interceptor

import com.galtenor.multiaccount.BuildConfig
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the app's common query parameters (package, version code, language) where absent. */
object CommonParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.newBuilder()
        mapOf(
            "pkg" to BuildConfig.APPLICATION_ID,
            "vc" to BuildConfig.VERSION_CODE.toString(),
            "lang" to Locale.getDefault().language
        ).forEach { (k, v) -> if (request.url.queryParameter(k) == null) url.addQueryParameter(k, v) }
        return chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
