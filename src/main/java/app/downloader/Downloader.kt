/*
 * Builds download requests with preset timeouts, queues them with listeners, and reports task
 * status. One DownloadStore, backed by either a database or an in-memory DbHelper, is shared with
 * the DownloadQueue. As a result, retention settings and queued tasks act on the same storage.
 */
package app.downloader

import android.content.Context
import db.AndroidDbHelper
import db.DbHelper
import db.MemoryDbHelper
import core.DownloadQueue
import core.DownloadRequest
import core.DownloadStore

/**
 * The constructor is private, so instances come only from create, which picks the DbHelper from
 * the config.
 */
class Downloader private constructor(
    dbHelper: DbHelper,
    private val config: DownloaderConfig
) {
    private val store = DownloadStore(dbHelper)
    private val queue = DownloadQueue(store)

    companion object {
        // With no config given, databaseEnabled is true here, unlike DownloaderConfig's own
        // default of false; create(context) therefore persists, while create(context,
        // DownloaderConfig()) keeps data in memory.
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            config: DownloaderConfig = DownloaderConfig(databaseEnabled = true)
        ): Downloader {
            return if (config.databaseEnabled) {
                Downloader(AndroidDbHelper(context), config)
            } else {
                Downloader(MemoryDbHelper(), config)
            }
        }
    }

    fun setRetentionDays(days: Int) {
        store.setRetentionDays(days)
    }

    /**
     * The listener is attached to the request before it is queued; the returned Int comes straight
     * from DownloadQueue.enqueue.
     */
    fun execute(req: DownloadRequest, listener: DownloadRequest.DownloadListener): Int {
        req.setListener(listener)
        return queue.enqueue(req)
    }

    /**
     * Returns a builder rather than a request, preset with this downloader's read and connect
     * timeouts.
     */
    fun newRequest(url: String, dirPath: String, fileName: String): DownloadRequest.Builder {
        return DownloadRequest.Builder(url, dirPath, fileName)
            .withReadTimeout(config.readTimeout)
            .withConnectTimeout(config.connectTimeout)
    }

    /**
     * Looks the status up through the queue and passes a null result through unchanged.
     */
    fun getTask(id: Int): DownloadStatus? {
        return queue.getTaskStatus(id)
    }
}
