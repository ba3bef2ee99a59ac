package com.galtenor.kxqp.util

import java.io.File

/** Copies an APK file, or a folder of split APKs (path ending in "/"), to a save path. */
object FileCopier {
    @JvmStatic
    fun exists(file: File): Boolean = file.exists() && (file.isFile || !file.list().isNullOrEmpty())

    @JvmStatic
    fun copy(from: String, to: String, overwrite: Boolean): Boolean = runCatching {
        val src = File(from)
        if (src.isDirectory) {
            src.listFiles { f -> f.name.endsWith(".apk") }.orEmpty().forEach { it.copyTo(File(to, it.name), overwrite) }
        } else {
            src.copyTo(File(to), overwrite)
        }
        true
    }.getOrDefault(false)
}
