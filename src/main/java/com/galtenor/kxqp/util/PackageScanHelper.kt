package com.galtenor.kxqp.util

import android.os.Process

/** Readies the calling worker thread for a scan of the installed packages. */
object PackageScanHelper {

    /** The scan is long and not urgent, so the thread runs below the UI thread while it lasts. */
    @JvmStatic
    fun prepare() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
    }
}
