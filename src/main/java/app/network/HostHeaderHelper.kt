/*
 * Adds a Host header to an OkHttp request builder, but only when the target host is a dotted
 * IPv4-looking string.
 */
package app.network

import android.text.TextUtils

import okhttp3.Request

/**
 * Host Header设置的辅助函数
 * 当请求使用IP地址时，需要在Header中设置真实的Host
 */
object HostHeaderHelper {
    
    /**
     * 检查字符串是否为IP地址
     */
    private fun isIpAddress(ip: String?): Boolean {
        if (TextUtils.isEmpty(ip)) return false
        val regex = "\\d+\\.\\d+\\.\\d+\\.\\d+"
        return ip!!.matches(regex.toRegex())
    }
    
    /**
     * 为请求设置Host Header
     * @param host 真实的域名
     * @param newHost 新的主机（可能是IP地址）
     */
    fun Request.Builder.setHostHeader(newHost: String, host: String): Request.Builder {
        // Declared inside the object, so callers must import it or call it within
        // with(HostHeaderHelper).
        if (isIpAddress(newHost)) {
            // 如果使用IP地址，需要在Header中设置真实的Host
            header("Host", host)
        }
        return this
    }
}
