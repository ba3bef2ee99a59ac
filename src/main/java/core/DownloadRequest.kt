package core

import java.io.File

/** One file to fetch from [url] into [dirPath]/[fileName]; the listener hears how it goes. */
class DownloadRequest private constructor(
    val url: String, val dirPath: String, val fileName: String,
    val readTimeout: Int, val connectTimeout: Int
) {
    var listener: DownloadListener? = null
        private set

    fun setListener(listener: DownloadListener) {
        this.listener = listener
    }

    interface DownloadListener {
        fun onStart() {}
        fun onProgress(downloaded: Long, total: Long) {}
        fun onSuccess(file: File)
        fun onError(error: Throwable)
    }

    class Builder(private val url: String, private val dirPath: String, private val fileName: String) {
        private var readTimeout = 20000
        private var connectTimeout = 20000
        fun withReadTimeout(ms: Int) = apply { readTimeout = ms }
        fun withConnectTimeout(ms: Int) = apply { connectTimeout = ms }
        fun build() = DownloadRequest(url, dirPath, fileName, readTimeout, connectTimeout)
    }
}
