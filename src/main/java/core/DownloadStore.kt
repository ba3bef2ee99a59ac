package core

import app.downloader.DownloadStatus
import db.DbHelper
import java.util.concurrent.TimeUnit

/** Statuses of the download tasks; records older than the retention days are dropped. */
class DownloadStore(private val db: DbHelper) {
    private var retentionDays = 7

    fun setRetentionDays(days: Int) {
        retentionDays = days
        db.deleteOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong()))
    }

    fun put(id: Int, status: DownloadStatus) = db.putStatus(id, status.name, System.currentTimeMillis())

    fun get(id: Int): DownloadStatus? = db.getStatus(id)?.let { s -> DownloadStatus.values().firstOrNull { it.name == s } }
}
