package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.info.DualaidApkInfoUser
import com.galtenor.kxqp.pay.util.HackUtil
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.zip.ZipFile

object VmLoader {

    private const val TAG = "VmLoader"
    private const val VM_NAME = "zmxnen"
    private const val PATCH_DIR = "patch"
    private const val CACHE_DIR = ".platformcache"
    private lateinit var VM_FILE: File
    private lateinit var TEMP_FILE: File
    private lateinit var PATCH_FILE: File
    private lateinit var LOCK_FILE: File
    private const val ASSETS_NAME = "zmxnen.jar"

    /**
     * Fills the lateinit paths under dataDir/.platformcache and creates the cache and patch
     * directories. TEMP_FILE, PATCH_FILE and LOCK_FILE are set only here, so it must run before
     * they are read.
     */
    private fun init(context: Context) {
        val cacheRoot = context.applicationInfo.dataDir + "/" + CACHE_DIR
        val cacheFile = File(cacheRoot)
        if (!cacheFile.exists()) {
            cacheFile.mkdirs()
        }
        VM_FILE = getVmFile(context)
        TEMP_FILE = File("$cacheRoot/$VM_NAME.tmp")
        val patchCacheFile = File("$cacheRoot/$PATCH_DIR/")
        if (!patchCacheFile.exists()) {
            patchCacheFile.mkdirs()
        }

        PATCH_FILE = getPatchFile(context)
        LOCK_FILE = File("$cacheRoot/extracting.jar.lock")
    }

    fun getPatchFile(context: Context): File{
        val cacheRoot = context.applicationInfo.dataDir + "/" + CACHE_DIR
        return File("$cacheRoot/$PATCH_DIR/$VM_NAME.jar")
    }

    private fun getVmFile(context: Context): File{
        val cacheRoot = context.applicationInfo.dataDir + "/" + CACHE_DIR
        return File("$cacheRoot/$VM_NAME.jar")
    }

    /**
     * 检查是否有更新
     */
    private fun checkVmUpdate(context: Context) {
        LogUtil.d(TAG, "checkVmUpdate: ")
        init(context)
        // Failures creating or locking the file are ignored, and the update then goes ahead
        // without the lock.
        if (!LOCK_FILE.exists()) {
            kotlin.runCatching {
                LOCK_FILE.createNewFile()
            }
        }
        var lock: FileLock? = null
        var randomAccessFile: RandomAccessFile? = null
        var channel: FileChannel? = null
        try {
            randomAccessFile = RandomAccessFile(LOCK_FILE, "rw")
            channel = randomAccessFile.channel
            if (channel != null) {
                // lock() blocks until any other process holding this file lock releases it. This
                // keeps the main process and :lbcore from replacing the jar at the same time.
                lock = channel.lock()
            }
        } catch (ignored: Throwable) {
        }

        val vmExist = VM_FILE.exists()
        val vmUsable = vmExist && usable(VM_FILE)
        // A jar that exists but cannot be opened as a zip is deleted, so it counts as missing and
        // is extracted again from assets.
        if (vmExist && !vmUsable){
            LogUtil.e(TAG, "checkVmUpdate: run check unavailable delete")
            VM_FILE.delete()
        }

        val currentVersion = DualaidApkInfoUser.getCurrentUseCompVersion(context)
        val releaseVersion = DualaidApkInfoUser.getCompVersion(context)
        // Assets win over a patch. They are extracted when there is no usable jar or when the
        // bundled comp version is newer than the one in use. A patch is considered only otherwise.
        var releaseAss = !vmUsable
        if (!releaseAss){
            if (releaseVersion > currentVersion){
                releaseAss = true
            }
        }

        var patchVersion = 0
        var releasePatch = false
        if (!releaseAss){
             patchVersion = DualaidApkInfoUser.getPatchCompVersion(context)
            if (patchVersion > currentVersion){
                releasePatch = true
            }
        }

        if (releaseAss) {
            LogUtil.d(TAG, "checkVmUpdate: releaseAssets $releaseVersion")
            releaseAssets(context)
            DualaidApkInfoUser.setCurrentUseCompVersion(context, releaseVersion)
        }else if (releasePatch){
            if (usable(PATCH_FILE)){
                LogUtil.d(TAG, "checkVmUpdate: releasePatch $patchVersion")
                releasePatch()
                DualaidApkInfoUser.setCurrentUseCompVersion(context, patchVersion)
            }else{
                LogUtil.e(TAG, "checkVmUpdate: releasePatch unavailable delete")
                PATCH_FILE.delete()
            }
            // The patch version is reset after every attempt, so an unusable patch is deleted and
            // not tried again.
            DualaidApkInfoUser.setPatchCompVersion(context, 0)
        }

        // The lock is released only after every file change above has finished.
        kotlin.runCatching {
            lock?.release()
            channel?.close()
            randomAccessFile?.close()
        }
        LogUtil.d(TAG, "checkVmUpdate: end")
    }

    /**
     * Opening the file as a ZipFile proves that its zip directory can be read. Any throwable,
     * including a missing file, gives false.
     */
    fun usable(vmFile: File): Boolean{
        kotlin.runCatching {
            ZipFile(vmFile).close()
            return true
        }
        return false
    }

    /**
     * 释放存储或更新文件
     */
    private fun releaseAssets(context: Context) {
        // The whole copy goes to the temp file first, and VM_FILE is replaced only after copyTo
        // has returned.
        if (TEMP_FILE.exists()) {
            TEMP_FILE.delete()
        }
        kotlin.runCatching {
            context.assets.open(ASSETS_NAME).use { bis ->
                FileOutputStream(TEMP_FILE).use { fos ->
                    bis.copyTo(fos)
                    VM_FILE.delete()
                    TEMP_FILE.renameTo(VM_FILE)
                    Runtime.getRuntime().exec("chmod 755 $VM_FILE")
                }
            }
        }
    }

    /**
     * 覆盖释放patch文件
     */
    private fun releasePatch(){
        kotlin.runCatching {
            VM_FILE.delete()
            PATCH_FILE.renameTo(VM_FILE)
            Runtime.getRuntime().exec("chmod 755 $VM_FILE")

        }
    }

    /**
     * 加载sdk
     */
    private fun loadVm(context: Context) {
        LogUtil.d(TAG, "loadVm: ")
        // Processes that skip checkVmUpdate never run init, so VM_FILE may still be unset here.
        if(!this@VmLoader::VM_FILE.isInitialized){
            VM_FILE=getVmFile(context)
        }
        if (VM_FILE.exists()) {
            val loadPath = VM_FILE.parent
            // The lib directory beside the jar is created before its path is handed to HackUtil.
            val libFile = File("$loadPath/lib")
            if (!(libFile.exists() && libFile.isDirectory)) {
                libFile.mkdirs()
            }
            HackUtil.addJarToClassLoaderList(
                VM_FILE.absolutePath,
                loadPath, "$loadPath/lib", javaClass.classLoader, false,true
            )

        } else {
            LogUtil.d(TAG, "loadVm ($VM_FILE) not exist!")
        }

        LogUtil.d(TAG, "loadVm: end")
    }

    @JvmStatic
    fun checkToLoadVm(context: Context) {
        val processName = CommonUtil.getProcessName()
        LogUtil.d(TAG, "checkToLoadVm: processName = $processName")
        // Only the main process and the :lbcore process check for updates or extract files. Every
        // process loads whatever jar is present.
        if (CommonUtil.isMainProcess() || processName.endsWith(":lbcore")) {
            checkVmUpdate(context)
        }
        loadVm(context)
    }
}
