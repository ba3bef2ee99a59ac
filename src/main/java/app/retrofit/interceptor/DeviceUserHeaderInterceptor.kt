/*
 * Replaces any device-user header on every request with the AES-encrypted JSON of the stored
 * device-user params, so the value is rebuilt on each call.
 */
package app.retrofit.interceptor

import app.manage.AesUtil
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.RequestParamsBuilder
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 强制移除并注入 `device-user` 请求头。
 *
 * 移除已有头后，在注入前去除值中的 `[\r\n]`，避免换行进入 header 值。
 */
object DeviceUserHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // OkHttp's header() rejects values that hold CR or LF, so those characters are stripped
        // from the encrypted text before it is set.
        val request = chain.request().newBuilder()
            .removeHeader("device-user")
            .header(
                "device-user",
                AesUtil.encrypt(
                    RequestParamsBuilder.instance.buildJsonString(DataStore.getDeviceUserParams())
                ).replace("[\r\n]".toRegex(), "")
            )
            .build()

        return chain.proceed(request)
    }
}
