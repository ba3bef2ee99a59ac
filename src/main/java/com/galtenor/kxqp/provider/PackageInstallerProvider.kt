/*
 * Exposes an APK install and delete service through ContentProvider.call, and every outcome comes
 * back as a Bundle holding a result code, a package name and a message. An install copies the APK
 * named by a file or content Uri into a fresh folder under the external cache and reads its
 * package info. It then checks the package against ObbUtil's list and PackageChecker's exclusions.
 * It installs into the given vuid through AppLauncher only when ClonedAppManager has no such
 * package there or the copy has a higher long version code, after moving the files into ObbUtil's
 * per-package APK folder. A delete removes the DownloadManager entry through ClonedAppUtils and
 * sends an update broadcast.
 */
package com.galtenor.kxqp.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import app.analytics.AppLauncher
import app.analytics.GameShortcutManager
import app.analytics.VersionManager
import app.billing.sku.ApkPackage
import app.manage.AppEntry
import app.manage.AppInfo
import app.manage.ClonedAppManager
import com.galtenor.kxqp.util.ActionLogUtil
import com.galtenor.kxqp.util.ApkAbiProbe
import com.galtenor.kxqp.util.ApkPathUtil
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.ClonedAppUtils
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.kxqp.util.FileCopier
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.ObbUtil
import com.galtenor.kxqp.util.PackageChecker
import download.DownloadManager
import image.DrawableSaver
import update.PackageUpdateNotifier
import common.PackageInfoUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Only call does any work, so callers must use ContentResolver.call with one of the two method
 * names below.
 */
class PackageInstallerProvider : ContentProvider() {
    companion object {
        // call method name
        private const val METHOD_INSTALL = "method.pi.installpackage"
        private const val METHOD_DELETE = "method.pi.deletepackage"
        // call return
        private const val KEY_RESULT_CODE = "extra.pi.result.code"
        private const val KEY_RESULT_PACKAGENAME = "extra.pi.result.packagename"
        private const val KEY_RESULT_MSG = "extra.pi.result.msg"
    }

    override fun onCreate(): Boolean {
        return false
    }

    /**
     * The table methods do nothing: query, getType and insert return null, and delete and update
     * report zero rows.
     */
    override fun query(
        uri: Uri,
        strings: Array<String>?,
        s: String?,
        strings1: Array<String>?,
        s1: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, s: String?, strings: Array<String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        contentValues: ContentValues?,
        s: String?,
        strings: Array<String>?
    ): Int {
        return 0
    }

    /**
     * Builds the reply used by every path; pkg and msg may be null and are then stored as null
     * under their keys.
     */
    private fun makeResultBundle(resultCode: Int, pkg: String?, msg: String?): Bundle {
        val bundle = Bundle()
        bundle.putInt(KEY_RESULT_CODE, resultCode)
        bundle.putString(KEY_RESULT_PACKAGENAME, pkg)
        bundle.putString(KEY_RESULT_MSG, msg)
        return bundle
    }

    /**
     * Creates the apk folder under the external cache if it is absent, and deletes a plain file
     * holding that name first so mkdirs can succeed. tryCopyApkFile creates each request's
     * temporary folder inside it.
     */
    private fun getApkDir(context: Context): File {
        val apk = File(context.externalCacheDir.toString() + "/apk/")
        if (!apk.exists()) {
            apk.mkdirs()
        } else if (apk.isFile) {
            apk.delete()
            apk.mkdirs()
        }
        return apk
    }

    /**
     * When ObbUtil.canUseObb is false, every method, including unknown ones, gets -110 with "not
     * support". An exception escaping a handler becomes -110 for install or -1 for delete. A
     * handler returns null when extras is null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        val utils = ObbUtil
        val context = context!!
        return if (utils.canUseObb(context)) {
            if (METHOD_INSTALL == method) {
                try {
                    handleInstallPackage(extras)
                } catch (e: Exception) {
                    makeResultBundle(-110, null, String.format("Exception %s", e.toString()))
                }
            } else if (METHOD_DELETE == method) {
                try {
                    handleDeletePackage(extras)
                } catch (e: Exception) {
                    makeResultBundle(-1, null, String.format("Exception %s", e.toString()))
                }
            } else {
                super.call(method, arg, extras)
            }
        } else {
            makeResultBundle(-110, null, "not support")
        }
    }

    /**
     * Reads the package name as a String under the "extra.pi.arg.packageuri" key. The vuid
     * defaults to -1, so a missing vuid fails the range check.
     */
    private fun handleDeletePackage(bundle: Bundle?): Bundle? {
        if (bundle == null) {
            return null
        }
        val context = context ?: return null
        val callerProcess = String.format(
            "PackageInstallerProvider/handleInstallPackage:thread(%s)",
            Thread.currentThread().name
        )
        val packageName = bundle.getString("extra.pi.arg.packageuri")
        val vuid = bundle.getInt("extra.pi.arg.vuid", -1)
        // For example, vuid -1 with name "x" gives code -2 and the message "Invalid arg -1:x".
        return if (vuid >= 0 && !TextUtils.isEmpty(packageName)) {
            val obbUtil = ObbUtil
            // Packages outside ObbUtil's list are refused with -1 before any lookup.
            if (!obbUtil.isObbInList(context, packageName!!)) {
                return makeResultBundle(-1, packageName, "not support")
            }
            // Removal needs both a ClonedAppManager entry in this vuid and a matching
            // DownloadManager AppInfo. If either is missing, nothing is removed and the reply is
            // still code 1 with an empty message.
            val appInfo = ClonedAppManager.getInstance().getApplicationInfo(vuid, packageName, 0)
            if (appInfo != null) {
                val inModel: AppInfo? = DownloadManager.getInstance(context).getApp(vuid, packageName)
                if (inModel != null) {
                    ClonedAppUtils.deleteClonedApp(context, inModel)
                    // The broadcast is sent only after a removal, and only for the affected vuid.
                    FilePathUtil.sendUpdateBroadcast(context, vuid)
                }
            }
            makeResultBundle(1, packageName, "")
        } else {
            makeResultBundle(-2, null, String.format("Invalid arg %s:%s", vuid, packageName))
        }
    }

    /**
     * Reads the Uri and the vuid (default -1), so a missing Uri or a missing or negative vuid
     * gives code -2.
     */
    private fun handleInstallPackage(extras: Bundle?): Bundle? {
        if (extras == null) {
            return null
        }
        val callerProcess = String.format(
            "PackageInstallerProvider/handleInstallPackage:thread(%s)",
            Thread.currentThread().name
        )
        val packageUri = extras.getParcelable<Uri>("extra.pi.arg.packageuri")
        val vuid = extras.getInt("extra.pi.arg.vuid", -1)
        return if (vuid >= 0 && packageUri != null) {
            LogUtil.log(
                "PackageInstallerProvider",
                String.format("handleInstallPackage: uri %s, uid %s", packageUri, vuid)
            )
            val context: Context = context!!
            val apkPackage: ApkPackage
            try {
                // The copy leaves the APK or split set in a temporary folder owned by apkPackage.
                // Each normal exit below either moves that folder's files or deletes it. A copy
                // failure returns -110 with the exception text.
                apkPackage = tryCopyApkFile(context, packageUri)
            } catch (e: Exception) {
                e.printStackTrace()
                return makeResultBundle(-110, null, String.format("Exception %s", e.toString()))
            }
            val packageName: String = apkPackage.packageInfo.packageName
            val obbUtil = ObbUtil
            // The package name comes from the copied APK, not from the caller. A refused package
            // has its temporary copy removed before -110 is returned.
            if (!obbUtil.isObbInList(context, packageName) || PackageChecker.isExcluded(context, packageName)) {
                val tmpDir = apkPackage.tmpDir
                if (tmpDir.exists()) {
                    FileCopier.deleteFile(tmpDir)
                }
                return makeResultBundle(-110, packageName, "not support")
            }
            val packageManager = ClonedAppManager.getInstance()
            if (!AppBaseHelper.isInitialized()) { // 再次确定Application是否初始化,如果没有则重新启动初始化
                AppBaseHelper.initialize(context)
            }
            // A null result, or one without applicationInfo, is treated as a fresh install in this
            // vuid.
            val localInfo = packageManager.getPackageInfo(vuid, apkPackage.packageInfo.packageName, 128)
            val versionManager = VersionManager.getInstance()
            // Initialised before both branches, since each one updates the vuid's app list file
            // through it.
            versionManager.init(context)
            if (localInfo == null || localInfo.applicationInfo == null) {
                // The files move out of the temporary folder first. apkPath is the install folder
                // with a trailing "/" for a split set, or its base.apk otherwise.
                val apkPath = moveToInstallDir(context, packageName, apkPackage, apkPackage.tmpDir)
                // The log tags and the "add_app" event are recorded before the install runs, so
                // they are sent even if it fails.
                ActionLogUtil.setTokenType(7)
                ActionLogUtil.setPackageName(packageName)
                EventReporter.report(context, "add_app", mapOf(
                    "package_name" to packageName,
                    "add_space" to vuid,
                    "add_type" to 2
                ))

                // The four flags are passed as given; the upgrade call below differs only in the
                // last one.
                val result = AppLauncher.getInstance().installApp(context, vuid, packageName,
                    apkPath, true, true, true, true)
                if (result) GameShortcutManager.getInstance().addSocialShortcuts(context, vuid, packageName)
                if (result) {
                    // On success, the icon and the app list entry are written from package info
                    // re-read from the installed base APK. If that read returns null, both are
                    // skipped and the reply still reports success.
                    val dummy = ApkAbiProbe.getPackageArchiveInfo(context, ApkPathUtil.ensureBaseApk(apkPath))
                    val newAppinfo = dummy?.applicationInfo
                    newAppinfo?.let {
                        DrawableSaver.saveToFile(
                            it.loadIcon(context.packageManager),
                            File(obbUtil.getIconPath(context, packageName))
                        )
                        versionManager.addToAppListFile2(
                            AppEntry.FACTORY.fromApplicationInfo(context, it).toPendingInfo(vuid, apkPath),
                            false
                        )
                    }
                }
                // The update broadcast is sent whether or not the install succeeded.
                FilePathUtil.sendUpdateBroadcast(context, vuid)
                // result is a Boolean, so the failure message reads "Install result code: false".
                return makeResultBundle(
                    if (result) 1 else -110,
                    packageName,
                    if (result) "" else String.format(
                        "Install result code: %s",
                        result
                    )
                )
            }
            // The copy must have a strictly higher version: installed 40 with a copy of 41
            // upgrades, while 41 against 41 falls through to "Already installed".
            if (PackageInfoUtil.getLongVersionCode(localInfo) < PackageInfoUtil.getLongVersionCode(apkPackage.packageInfo)) {
                val apkPath = moveToInstallDir(context, packageName, apkPackage, apkPackage.tmpDir)
                val result = AppLauncher.getInstance().installApp(context, vuid, packageName, apkPath,
                    true, true, true, false)
                // Unlike the fresh path, the update notice and the icon refresh run even when
                // installApp returned false.
                PackageUpdateNotifier.onPackageUpdated(packageName)
                val iconFile = File(obbUtil.getIconPath(context, packageName))
                DrawableSaver.saveToFile(ApkAbiProbe.getApkIcon(context, ApkPathUtil.ensureBaseApk(apkPath)), iconFile)
                val inModel = DownloadManager.getInstance(context).getApp(vuid, packageName)
                // With no stored AppInfo, nothing is rewritten. When the stored path differs from
                // the new location, the savepath field in the vuid's app list file is updated and
                // a save path broadcast is sent.
                if (inModel != null && inModel.path != apkPath) {
                    val map: MutableMap<String, String> = HashMap()
                    map["savepath"] = apkPath
                    versionManager.editAppListFileDetail2(
                        "", packageName, map,
                        versionManager.getAppListFilePath(vuid)
                    )
                    FilePathUtil.sendSavePathBroadcast(context, vuid, packageName, apkPath)
                }
                return makeResultBundle(
                    if (result) 1 else -110,
                    packageName,
                    if (result) "" else String.format("Install result code: %s", result)
                )
            }
            // For the same or a lower version, the copy is discarded and -1 is returned.
            val tmpDir = apkPackage.tmpDir
            FileCopier.deleteFile(tmpDir)
            makeResultBundle(-1, packageName, "Already installed")
        } else {
            makeResultBundle(-2, null, String.format("Invalid arg %s:%s", vuid, packageUri))
        }
    }

    /**
     * Erases any earlier files of the package before moving the new ones in by rename, so the
     * previous files are gone even if the later install fails. Returns a folder path for a split
     * set, or the path of base.apk otherwise.
     */
    private fun moveToInstallDir(
        context: Context, packageName: String, copyFileResult: ApkPackage,
        tmpDir: File
    ): String {
        // 如果安装的目录存在，则删除
        val installDir = File(ObbUtil.getApkDir(context, packageName))
        if (installDir.exists()) {
            FileCopier.deleteFile(installDir)
        }
        installDir.mkdirs()

        // 安装目录是否有多个apk
        val destDir: String
        if (copyFileResult.isMultiApk()) {
            destDir = installDir.absolutePath + "/"
            val files = tmpDir.listFiles()
            if (files != null) {
                for (f in files) {
                    // Each file keeps its own name inside installDir.
                    f.renameTo(File(installDir, f.name))
                }
            }
        } else { // 只有一个apk
            destDir = installDir.absolutePath + "/base.apk"
            // Only base.apk is moved; anything else left in tmpDir is removed by the cleanup
            // below.
            File(tmpDir, "base.apk").renameTo(File(destDir))
        }

        if (tmpDir.exists()) {
            FileCopier.deleteFile(tmpDir)
        }
        return destDir
    }

    @Throws(Exception::class)
    private fun tryCopyApkFile(context: Context, packageUri: Uri): ApkPackage {
        val callerProcess = String.format(
            "PackageInstallerProvider/tryCopyApkFile:thread(%s) packageUri(%s)",
            Thread.currentThread().name, packageUri
        )
        val mApkDir = getApkDir(context)
        val tmpDir: File
        // From Android R on, the folder is named by the current time in milliseconds. Before R,
        // createTempFile reserves a unique name, and that file is deleted and replaced by a folder
        // of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tmpDir = File(mApkDir, System.currentTimeMillis().toString())
            tmpDir.mkdir()
        } else {
            var multipleApk: File? = null
            try {
                multipleApk = File.createTempFile("vmdl", ".tmp", mApkDir)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (multipleApk != null) {
                val dummy = multipleApk
                FileCopier.deleteFile(dummy) // 删除临时文件
                multipleApk.mkdir() // 建立文件夹
                tmpDir = multipleApk
            } else {
                throw Exception("tmpDir create fail")
            }
        }
        // Whichever branch copies, the parsed file is always base.apk in tmpDir.
        var destFile = File(tmpDir, "base.apk")
        var multiApk = false
        when (packageUri.scheme ?: throw Exception("invalid scheme")) {
            ContentResolver.SCHEME_FILE -> {
                packageUri.path ?: throw Exception("path is null")
                val file = File(packageUri.path) // 获取文件对象
                if (!file.exists()) {
                    throw Exception("apk not exists")
                }
                try {
                    // A file path may be a folder. A split set is detected by probing base.apk
                    // inside it, and then every entry is copied flat into tmpDir; otherwise the
                    // path itself is copied as base.apk.
                    multiApk = ApkPathUtil.hasMultipleApks(File(packageUri.path, "base.apk"))
                    // 复制文件
                    if (multiApk) {
                        val files = file.listFiles()
                        if (files != null) {
                            for (tmp_file in files) {
                                tmp_file.copyTo(File(tmpDir, tmp_file.name))
                            }
                        }
                        destFile = File(tmpDir, "base.apk")
                    } else {
                        file.copyTo(destFile)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed copy removes tmpDir before rethrowing, so no partial folder is
                    // left.
                    FileCopier.deleteFile(tmpDir)
                    throw e
                }
            }
            // A content Uri is always read as one APK, so multiApk stays false.
            ContentResolver.SCHEME_CONTENT -> try {
                val descriptor = context.contentResolver
                    .openFileDescriptor(packageUri, "r")
                FileCopier.copyStream(
                    ParcelFileDescriptor.AutoCloseInputStream(
                        descriptor
                    ),
                    BufferedOutputStream(FileOutputStream(destFile))
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FileCopier.deleteFile(tmpDir)
                throw e
            }
            else -> throw Exception("invalid scheme")
        }
        val apkPath = destFile.absolutePath
        val info = ApkAbiProbe.getPackageArchiveInfo(context, apkPath)
        // A null parse result means the copy could not be read as an APK.
        if (info != null) {
            return ApkPackage(info, tmpDir, multiApk)
        } else {
            throw Exception("Unable to get packageInfo")
        }
    }
}
