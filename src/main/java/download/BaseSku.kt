package download

import android.content.Context
import app.downloader.Downloader
import app.downloader.DownloaderConfig
import core.DownloadRequest
import java.io.File

/** Fetches one file through the app's Downloader and reports it through plain callbacks. */
object BaseSku {
    /** onProgress gets the percent done (0..100, or -1 while the size is unknown); onComplete runs when the transfer ends, before onSuccess or onError. */
    fun download(
        context: Context,
        url: String,
        file: File,
        onStart: () -> Unit = {},
        onProgress: (Int) -> Unit = {},
        onComplete: () -> Unit = {},
        onSuccess: (File) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ): Int {
        val downloader = Downloader.create(context, DownloaderConfig())
        val request = downloader.newRequest(url, file.parentFile?.path ?: ".", file.name).build()
        return downloader.execute(request, object : DownloadRequest.DownloadListener {
            override fun onStart() = onStart()
            override fun onProgress(downloaded: Long, total: Long) = onProgress(if (total > 0) (downloaded * 100 / total).toInt() else -1)
            override fun onSuccess(file: File) { onComplete(); onSuccess(file) }
            override fun onError(error: Throwable) { onComplete(); onError(error) }
        })
    }
}
