package com.galtenor.kxqp.util

import android.app.Application
import java.io.File
import java.util.concurrent.TimeUnit

/** Deletes log files older than seven days from the app's "logs" folders (files and cache). */
object LogCleaner {
    private val MAX_AGE = TimeUnit.DAYS.toMillis(7)

    fun clean(app: Application) {
        val now = System.currentTimeMillis()
        listOf(File(app.filesDir, "logs"), File(app.cacheDir, "logs")).forEach { dir ->
            dir.listFiles()?.filter { it.isFile && now - it.lastModified() > MAX_AGE }?.forEach { it.delete() }
        }
    }
}
