package core

import app.downloader.DownloadStatus
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs the enqueued requests, three at a time. A file is written to "<name>.tmp" and renamed when
 * complete, so a failed download never leaves a partial file under the real name.
 */
class DownloadQueue(private val store: DownloadStore) {
    private val executor = Executors.newFixedThreadPool(3)
    private val nextId = AtomicInteger((System.currentTimeMillis() % 100000).toInt() * 100)

    fun enqueue(req: DownloadRequest): Int {
        val id = nextId.incrementAndGet()
        store.put(id, DownloadStatus.QUEUED)
        executor.execute { run(id, req) }
        return id
    }

    fun getTaskStatus(id: Int): DownloadStatus? = store.get(id)

    private fun run(id: Int, req: DownloadRequest) {
        val listener = req.listener
        store.put(id, DownloadStatus.RUNNING)
        listener?.onStart()
        val target = File(req.dirPath, req.fileName)
        val temp = File(req.dirPath, req.fileName + ".tmp")
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(req.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(req.readTimeout.toLong(), TimeUnit.MILLISECONDS).build()
            client.newCall(Request.Builder().url(req.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${req.url}")
                val body = response.body ?: throw IOException("empty body")
                val total = body.contentLength()
                temp.parentFile?.mkdirs()
                var done = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            listener?.onProgress(done, total)
                        }
                    }
                }
            }
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) throw IOException("cannot move $temp to $target")
            store.put(id, DownloadStatus.COMPLETED)
            listener?.onSuccess(target)
        } catch (e: Exception) {
            temp.delete()
            store.put(id, DownloadStatus.FAILED)
            listener?.onError(e)
        }
    }
}
