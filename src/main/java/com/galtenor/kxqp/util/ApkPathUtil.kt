/*
 * Works out where an app's APK files are and where copies of them are kept, copies them there and
 * reinstalls the app from the copy through AppLauncher. A single APK is stored as one file ending
 * in .jar, and a split app is stored as a directory ending in "/". The copy goes under the app's
 * external "inner" files directory when the APKs report arm64, and under the shared jar directory
 * on external storage otherwise. resolvePath is the main entry: copyOrMoveAndRemake picks a
 * source, builds the target with buildSavePath, copies, marks the APKs read-only and installs.
 * isManagedPath, isInnerApp and isOwnedPath classify paths by the two directory markers.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import java.io.File
import app.analytics.AppLauncher
import app.manage.ClonedAppManager
import paths.InnerPathChecker
import com.galtenor.kxqp.util.ApkParser

object ApkPathUtil {
    /**
     * Marker for the shared storage directory. A path containing it anywhere counts as managed,
     * and in resolvePath it leads to copyOrMoveAndRemake.
     */
    private const val JAR_RES_PREFIX = "/game_res/3rd/jar/"
    private const val DY_GAME_RES_DIR = ".dygameres.apps"

    /**
     * getExternalFilesDir("inner") yields a path ending in files/inner, so paths built by
     * getInnerDir contain this marker.
     */
    private const val INNER_DIR = "/files/inner/"

    /**
     * 实际存放apk的路径，支持单apk以及split apk
     * 单apk时返回格式：/sdcard/.dygameres.apps/game_res/3rd/jar/packName.jar
     * 多apk时返回格式：/sdcard/.dygameres.apps/game_res/3rd/jar/packName/
     */
    @JvmStatic
    fun getJarPath(packName: String, multiApk: Boolean): String =
        Environment.getExternalStorageDirectory()
            .toString() + "/" + DY_GAME_RES_DIR + JAR_RES_PREFIX + packName + if (multiApk) "/" else ".jar"

    /**
     * The trailing slash lets callers append the package name directly, as in
     * .../files/inner/com.a.b.jar.
     */
    private fun getInnerDir(context: Context): String =
        context.getExternalFilesDir("inner").toString() + "/"

    /**
     * @param multiApk 当前包是否包含多个apk，单apk时返回false，多apk时返回true
     * @return 应用文件的保存路径
     */
    private fun getSavePath(context: Context, packageName: String, multiApk: Boolean): String {
        // The location depends only on the arm64 check: arm64 apps go to the private inner
        // directory, all others to the shared jar directory.
        val arm64 = ApkParser.isArm64(context, packageName)
        return if (arm64) {
            getInnerDir(context) + packageName + if (multiApk) "/" else ".jar"
        } else {
            getJarPath(packageName, multiApk)
        }
    }

    @JvmStatic
    fun getSavePath(context: Context, packageName: String): String {
        // Asks ApkParser whether the installed package is split, which chooses between a directory
        // target and a single .jar target.
        return getSavePath(context, packageName, ApkParser.isMultiApk(context, packageName))
    }

    /**
     * For a split app, the installed base APK path is replaced by its parent directory plus a
     * slash, so the whole set of APKs is copied. An empty path, or one with no parent, is returned
     * unchanged. context must be non-null because of the !! below.
     */
    fun getOriginPath(context: Context?, packageName: String?): String {
        val multiApk = ApkParser.isMultiApk(context!!, packageName.orEmpty())
        var originPath: String = ApkParser.getInstalledApkPath(context, packageName)
        if (multiApk && !TextUtils.isEmpty(originPath)) {
            val file = File(originPath).parentFile
            originPath = if (file != null) file.absolutePath + "/" else originPath
        }
        return originPath
    }

    /**
     * 从路径中提取包名。
     */
    @JvmStatic
    fun getNameFromPath(path: String): String {
        // For example, /x/jar/com.a.b.jar gives com.a.b, and /x/jar/com.a.b/ also gives com.a.b
        // because File drops the trailing slash. Any other ending returns an empty string.
        if (!path.isNullOrEmpty()) {
            val gameFile = File(path)
            if (path.endsWith(".jar")) {
                return gameFile.name.removeSuffix(".jar")
            } else if (path.endsWith("/")) {
                return gameFile.name
            }
        }
        return ""
    }

    @JvmStatic
    fun ensureBaseApk(path: String?): String {
        if (path == null) {
            return ""
        }
        // Turns a split-app directory into its base APK: both dir/ and dir become dir/base.apk.
        // Paths already ending in base.apk or .jar are kept as they are.
        return when {
            path.endsWith("base.apk") || path.endsWith(".jar") -> path
            path.endsWith("/") -> path + "base.apk"
            else -> path + "/base.apk"
        }
    }

    @JvmStatic
    fun isInnerApkUid(uid: Int, packageName: String?): Boolean {
        // Looks the package up for the given uid in ClonedAppManager. Any exception is printed and
        // treated as not found, which gives false.
        val target = try {
            ClonedAppManager.getInstance().getPackageInfo(uid, packageName, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return if (target != null) {
            // The app counts as inner only when its sourceDir lies under one of the two managed
            // markers.
            val sourceDir = target.applicationInfo?.sourceDir
            if (isManagedPath(sourceDir)) {
                return true
            }
            false
        } else {
            false
        }
    }

    @JvmStatic
    fun isInnerApp(context: Context, path: String?): Boolean {
        // The three checks run in order and stop at the first match: managed marker, then
        // ObbUtil's cache-directory test, then InnerPathChecker.
        return isManagedPath(path) || ObbUtil.isInCacheDir(context, path) || InnerPathChecker.isInnerPath(context, path)
    }

    @JvmStatic
    fun isManagedPath(path: String?): Boolean {
        // This is a substring test, so the marker may sit anywhere in the path. null is never
        // managed.
        return path != null && (path.contains(JAR_RES_PREFIX) || path.contains(INNER_DIR))
    }

    /**
     * Despite the name, the result is whether any scanned APK reports arm64. For a directory, the
     * .apk files inside that directory are scanned.
     */
    private fun containsApk(innerApkFile: File): Boolean {
        // Flags from every scanned APK are ORed together, so a single arm64 split is enough for
        // true. A missing path, or a directory with no .apk files, leaves code at 0.
        var code = 0
        if (innerApkFile.exists()) {
            if (innerApkFile.isFile) {
                code = code or AbiUtil.getAbiFlags(innerApkFile)
            } else if (innerApkFile.isDirectory) {
                val parentDir: File? = innerApkFile
                if (parentDir != null) {
                    val children = parentDir.listFiles { _, name ->
                        if (name.endsWith(".apk")) {
                            return@listFiles true
                        }
                        false
                    }
                    if (children != null && children.isNotEmpty()) {
                        children.forEach {
                            code = code or AbiUtil.getAbiFlags(it)
                        }
                    }
                }
            }
        }
        return AbiUtil.hasArm64(code)
    }

    /**
     * A file is judged by its sibling .apk files and a directory by its own. The result is true
     * only for two or more .apk names, so a folder holding one base.apk, or only .jar files, gives
     * false.
     */
    fun hasMultipleApks(innerApkFile: File): Boolean {
        if (innerApkFile.exists()) {
            val searchDir = when {
                innerApkFile.isFile -> innerApkFile.parentFile
                innerApkFile.isDirectory -> innerApkFile
                else -> null
            }
            if (searchDir != null && searchDir.exists()) {
                return (searchDir.listFiles { _, name ->
                    name.endsWith(".apk")
                }?.size ?: 0) > 1
            }
        }
        return false
    }

    /**
     * 将应用文件复制到保存路径并重新安装，成功时返回新路径，否则返回原路径
     */
    private fun copyOrMoveAndRemake(context: Context, packageName: String, gfPath: String): String {
        val gameFile = File(gfPath)
        var multiApk: Boolean
        var originPath: String
        // An existing path inside the shared jar directory is reused as the source, and its split
        // status is read from disk. Otherwise the installed package is the source.
        if (gfPath.contains(JAR_RES_PREFIX) && FileCopier.exists(gameFile)) {
            multiApk = hasMultipleApks(gameFile)
            originPath = gfPath
        } else {
            multiApk = ApkParser.isMultiApk(context, packageName)
            originPath = resolveOriginPath(context, packageName, multiApk)
        }

        // The target follows the arm64 flag of the source APKs. An arm64 app found in the jar
        // directory is therefore copied into the inner directory. A non-arm64 app there produces
        // the same path and returns early.
        val savePath = buildSavePath(context, packageName, multiApk, containsApk(File(originPath)))
        if (TextUtils.equals(gfPath, savePath)) {
            return gfPath
        }

        val copySuccess = FileCopier.copy(originPath, savePath, true)
        if (copySuccess) {
            // The APKs are made read-only before install. A failed copy or a failed install
            // returns gfPath, so the caller keeps the earlier location.
            setApkReadOnly(savePath)
            val ret = AppLauncher.getInstance().install(
                context,
                0,
                packageName,
                savePath,
                true,
                true,
                true,
                false
            )
            return if (ret) savePath else gfPath
        }
        return gfPath
    }

    /**
     * 获取应用存放的路径，必要时复制并重新安装。
     */
    @JvmStatic
    fun resolvePath(context: Context, packageName: String, gfPath: String): String {
        // An empty path, a jar-directory path or any unmarked path always goes to
        // copyOrMoveAndRemake. An inner path is kept, unless it contains this app's package name
        // and no longer exists on disk, in which case it is rebuilt.
        return when {
            TextUtils.isEmpty(gfPath) -> copyOrMoveAndRemake(
                context,
                packageName,
                gfPath
            )
            gfPath.contains(JAR_RES_PREFIX) -> copyOrMoveAndRemake(
                context,
                packageName,
                gfPath
            )
            gfPath.contains(
                INNER_DIR
            ) ->
                context.packageName.let {
                    if (gfPath.contains(it)) {
                        if (!FileCopier.exists(File(gfPath))) {
                            copyOrMoveAndRemake(context, packageName, gfPath)
                        } else gfPath
                    } else gfPath
                }

            else -> copyOrMoveAndRemake(
                context,
                packageName,
                gfPath
            )
        }
    }

    /**
     * For a directory, each .apk inside is made read-only, but the directory itself and any
     * non-.apk files are left as they are. A missing path does nothing.
     */
    fun setApkReadOnly(path: String) {
        val gameFile = File(path)
        when {
            gameFile.isFile -> gameFile.setReadOnly()
            gameFile.isDirectory -> gameFile.listFiles { _, name ->
                name.endsWith(".apk")
            }?.forEach {
                it.setReadOnly()
            }
        }
    }

    /**
     * apkPath is only checked for a managed marker. The path actually protected is rebuilt from
     * the installed package, using AbiUtil.isArm64App for the arm64 choice.
     */
    fun protectApkFiles(context: Context, packageName: String, apkPath: String) {
        if (isManagedPath(apkPath)) {
            val multiApk = ApkParser.isMultiApk(context, packageName)
            val multiLib = AbiUtil.isArm64App(context, packageName)
            val gfPath = buildSavePath(context, packageName, multiApk, multiLib)
            setApkReadOnly(gfPath)
        }
    }

    /**
     * Copies the installed APKs to the save path without reinstalling, and returns FileCopier's
     * result.
     */
    @JvmStatic
    fun copyApp(context: Context, packageName: String): Boolean {
        val originPath = getOriginPath(context, packageName)
        val savePath = getSavePath(context, packageName)
        return FileCopier.copy(originPath, savePath, true)
    }

    /**
     * An inner path must also contain this app's package name. A jar-directory path counts only
     * when its APKs report arm64.
     */
    fun isOwnedPath(context: Context, apkPath: String): Boolean {
      return  (apkPath.contains(INNER_DIR) && apkPath.contains(context.packageName))
                || (apkPath.contains(JAR_RES_PREFIX) && containsApk(File(apkPath)))

    }


    /**
     * Same layout as getSavePath, but the arm64 choice is passed in. For example, split and arm64
     * gives <inner>/com.a.b/, while single and not arm64 gives
     * <external>/.dygameres.apps/game_res/3rd/jar/com.a.b.jar.
     */
    private fun buildSavePath(context: Context, packageName: String, multiApk: Boolean, multiLib: Boolean) =
        if (multiLib) {
            getInnerDir(context) + packageName + if (multiApk) "/" else ".jar"
        } else getJarPath(packageName, multiApk)

    /**
     * Same rule as getOriginPath, except that the caller supplies the split flag.
     */
    private fun resolveOriginPath(context: Context, packageName: String, multiApk: Boolean): String {
        var originPath: String = ApkParser.getInstalledApkPath(context, packageName)
        if (multiApk && !TextUtils.isEmpty(originPath)) {
            originPath = File(originPath).parentFile?.let {
                it.absolutePath + "/"
            } ?: originPath
        }
        return originPath
    }

}
