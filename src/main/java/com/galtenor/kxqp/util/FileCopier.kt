package com.galtenor.kxqp.util

import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** Copies an APK file, or a folder of split APKs (path ending in "/"), to a save path. */
object FileCopier {
    /** Deletes a file, or a folder with everything in it. */
    @JvmStatic
    fun deleteFile(file: File): Boolean = file.deleteRecursively()

    /** Copies the stream to the end, then closes both. */
    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream) {
        input.use { i -> output.use { o -> i.copyTo(o) } }
    }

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
