/*
 * Downloader settings for the storage choice and for connect and read timeouts, each 20000 by
 * default.
 */
package app.downloader

data class DownloaderConfig @JvmOverloads constructor(
    val databaseEnabled: Boolean = false,
    val connectTimeout: Int = 20000,
    val readTimeout: Int = 20000
)
