package com.galtenor.kxqp.model

/** The device's ip and the public services that tell its country. */
data class IpApiResponse(var ip: String? = null, var ipApiList: List<IpApi> = emptyList()) {
    /** keyPath leads through the service's JSON to the country value. */
    data class IpApi(val url: String, val keyPath: List<String>)
}
