/*
 * Lists the lifecycle states a download task can report through the downloader's status lookup.
 */
package app.downloader

enum class DownloadStatus {
    QUEUED,

    RUNNING,

    PAUSED,

    COMPLETED,

    CANCELLED,

    FAILED,

    UNKNOWN
}
