package com.galtenor.kxqp.util

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/** The downloaded clone-engine (VM) update: a jar in the patch folder of the VM cache. */
object VmFileUtil {
    fun getVmFile(context: Context) = File(context.applicationInfo.dataDir, ".platformcache/patch/zmxnen.jar")

    /** A usable update is a jar whose zip directory can be read. */
    fun isValid(file: File) = runCatching { ZipFile(file).close() }.isSuccess
}
