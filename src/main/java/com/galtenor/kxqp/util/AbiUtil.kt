package com.galtenor.kxqp.util

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/** Which native ABIs an APK carries: bit 1 = a 32-bit library, bit 2 = a 64-bit one. */
object AbiUtil {
    private const val ABI_32 = 1
    private const val ABI_64 = 2

    @JvmStatic
    fun getAbiFlags(apk: File): Int = runCatching {
        ZipFile(apk).use { zip ->
            zip.entries().asSequence().map { it.name }.filter { it.startsWith("lib/") }.fold(0) { flags, name ->
                flags or when (name.split('/').getOrNull(1)) {
                    "arm64-v8a", "x86_64" -> ABI_64
                    "armeabi", "armeabi-v7a", "x86" -> ABI_32
                    else -> 0
                }
            }
        }
    }.getOrDefault(0)

    @JvmStatic
    fun hasArm64(flags: Int): Boolean = flags and ABI_64 != 0

    /** 64-bit by the APK at [apkPath] when it exists, else by the installed package. */
    @JvmStatic
    @JvmOverloads
    fun is64Bit(context: Context, pkg: String?, apkPath: String? = null): Boolean =
        if (!apkPath.isNullOrEmpty() && File(apkPath).exists()) hasArm64(getAbiFlags(File(apkPath))) else isArm64App(context, pkg)

    @JvmStatic
    fun isInstalled(context: Context, pkg: String): Boolean = ApkParser.isInstalled(context, pkg)

    /** An installed package counts as 64-bit when its base APK or any split carries a 64-bit library. */
    @JvmStatic
    fun isArm64App(context: Context, pkg: String?): Boolean {
        val info = pkg?.let { ApkParser.getApplicationInfo(context, it) } ?: return false
        return hasArm64((listOfNotNull(info.sourceDir) + info.splitSourceDirs.orEmpty()).fold(0) { f, p -> f or getAbiFlags(File(p)) })
    }
}
