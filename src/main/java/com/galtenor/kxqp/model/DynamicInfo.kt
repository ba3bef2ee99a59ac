package com.galtenor.kxqp.model

/** Network tuning from the server; a null value means the caller's default. */
data class DynamicInfo(var config: Config = Config(), var server: Server = Server()) {
    data class Config(
        var retryCount: Int? = null,
        var cacheDuration: Int? = null,
        var connectTimeout: Int? = null,
        var threadCount: Int? = null,
        var delay: Int? = null,
        var readTimeout: Int? = null,
    )

    data class Server(var url: String? = null)
}
