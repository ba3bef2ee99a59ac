/*
 * Bootstraps native code when the application attaches. Three payloads are copied from the APK
 * into a hidden, APK-versioned directory under the app's data dir: the first is loaded with
 * System.load, and the paths of the other two go to nativeInit. Each copy is skipped when a
 * ".flag" fingerprint still matches, and it runs while a FileLocker is held on a sibling ".lock"
 * file. A privacy marker file in the hidden root gates how the process name is looked up and
 * whether DetectionThread scans. Static fields hold state for the life of the process, and
 * sInitialized limits the heavy steps to the first attach.
 */
package com.galtenor.kxqp.nat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeHelper {

    /**
     * Set at the end of onAttachBaseContext. Later calls skip extraction, nativeInit and the
     * detection thread, but still close the zip and call adeb.
     */
    private static boolean sInitialized = false;
    /**
     * Once true it is never reset: ensurePrivacyFlag sets it before the marker exists, and
     * isPrivacyAccepted sets it after finding the marker.
     */
    private static boolean sPrivacyAccepted = false;

    private static String sTempDir = null;
    /**
     * Lazily built as "so_<apk length>_<apk mtime>" and used as the name of the versioned
     * subdirectory, so an APK with a different size or mtime extracts into a fresh directory.
     */
    private static String sSoVersionKey = null;
    /**
     * Captured at class load; getProcessName matches it against running processes or reads /proc
     * for it.
     */
    private static int sPid = android.os.Process.myPid();

    /**
     * Filled from FileUtils.getSupportedAbis on the first attach and used as the search order for
     * the first library.
     */
    private static List sAbis = null;
    /**
     * Set on every attach; until then getPrivacyFile returns null and the privacy checks read
     * false.
     */
    private static ApplicationInfo sAppInfo = null;

    /**
     * Opened lazily by getApkZip, shared by all extractions and released by closeApkZip.
     */
    private static ZipFile sApkZip = null;

    /**
     * Absolute paths set by loadNativeLibs; sAppClsPath goes to nativeInit as dexPath and
     * sRawSoPath as libPath.
     */
    private static String sInfSoPath = null;
    private static String sRawSoPath = null;
    private static String sAppClsPath = null;

    // Extracts the file unless the fingerprint stored in its ".flag" file still matches
    private static int extractIfChanged(Context context, String targetDir, String fileName, String fileEntryName, List abis) throws IOException {
        // Result codes are 0 when the fingerprint matched and nothing was copied, 1 after a
        // successful copy, and -2 when the copy failed or left an empty file. Callers accept any
        // value of 0 or more.
        int ret = 0;
        // Either an explicit entry name or a non-empty ABI list is required to know which entry to
        // read.
        if (TextUtils.isEmpty(fileEntryName) && (abis == null || abis.isEmpty())) {
            throw new IllegalArgumentException("Invalid entryName for " + fileName);
        }

        File file = new File(targetDir, fileName);
        File flagFile = new File(file.getPath() + ".flag");
        // Each target file gets its own lock beside its flag, and the finally block releases it
        // even when extraction throws.
        FileLocker fileLocker = new FileLocker(flagFile.getPath() + ".lock");

        try {
            fileLocker.lock(0L);

            boolean shouldUpdate = true;
            // If the flag cannot be read, fpOld stays null, which never equals the current
            // fingerprint, so the file is extracted again.
            if (file.exists() && flagFile.exists()) {
                String fpOld = null;
                try {
                    fpOld = new String(FileUtils.readFile(flagFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String fpCurr = getFileFingerprint(file);

                if (TextUtils.equals(fpOld, fpCurr)) {
                    shouldUpdate = false;
                }
            }

            if (shouldUpdate) {
                if (TextUtils.isEmpty(fileEntryName)) {
                    // ABIs are tried in list order and the first one with an entry wins. For
                    // example, with ["arm64-v8a", "armeabi-v7a"], "assets/zmvmp/arm64-v8a/<name>"
                    // is tried first.
                    for (Object abi : abis) {
                        ret = extractEntry(context, "assets/zmvmp/" + abi + "/" + fileName, targetDir, fileName) ? 1 : 0;
                        if (ret != 0) {
                            break;
                        }
                    }
                } else {
                    ret = extractEntry(context, fileEntryName, targetDir, fileName) ? 1 : 0;
                }

                // The flag is written only when a non-empty file exists, so a failed copy writes
                // no new flag and the next start tries again.
                if (ret != 0 && file.exists() && file.length() > 0) {
                    String fp = getFileFingerprint(file);

                    try {
                        FileUtils.writeFile(flagFile, fp.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ret = 1;
                } else {
                    ret = -2;
                }
            }
        } finally {
            fileLocker.unlock();
        }

        return ret;
    }

    /**
     * Free bytes on the partition holding path; only buildVersionKey uses it, to add detail to
     * error messages.
     */
    private static long getFreeSpace2(String path) {
        File file = new File(path);
        return file.getFreeSpace();
    }

    /**
     * Synchronized so the key is built only once. For example, a 5242880-byte APK with mtime
     * 123456 gives "so_5242880_123456". A missing APK throws a RuntimeException.
     */
    private static synchronized String getSoVersion(Context context) {
        if (!TextUtils.isEmpty(sSoVersionKey)) {
            return sSoVersionKey;
        }
        String codePath = context.getPackageCodePath();
        File codeFile = new File(codePath);
        if (codeFile.exists()) {
            sSoVersionKey = "so_" + codeFile.length() + "_" + codeFile.lastModified();
        } else {
            throw new RuntimeException(String.format("Apk file %s don't exist !", codePath));
        }
        return sSoVersionKey;
    }

    /**
     * Joins absolute path, length, mtime and process bitness, e.g.
     * "/data/.../libappcls.so|1024|123456|64". A process of the other bitness therefore sees a
     * mismatch and extracts again.
     */
    private static String getFileFingerprint(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s|%s|%s", file.getAbsolutePath(), file.length(), file.lastModified()));
        sb.append("|").append(FileUtils.is64Bit() ? "64" : "32");
        return sb.toString();
    }

    /**
     * Builds "<dataDir>/.zmvmp/<version>" and creates it if absent. An empty version gives the
     * .zmvmp root, which holds the privacy marker and the versioned subdirectories.
     */
    private static String getHiddenDir(String dataDir, String version) {
        File hiddenDir = new File(dataDir + (dataDir.endsWith("/") ? "" : "/") + ".zmvmp/" + version);
        if (!hiddenDir.exists()) {
            hiddenDir.mkdirs();
        }
        return hiddenDir.getAbsolutePath();
    }

    /**
     * Lists the .zmvmp root entries accepted by SoVersionFilter for the current key, sorts them
     * with LastModifiedComparator and deletes all but the last. Nothing is deleted when fewer than
     * two entries pass the filter.
     */
    private static void cleanOldFiles(Context context, String dataDir) {
        if (TextUtils.isEmpty(dataDir)) {
            throw new IllegalArgumentException("Invalid data root: " + dataDir);
        }

        File dataRoot = new File(getHiddenDir(dataDir, ""));
        if (dataRoot.exists()) {
            String version = getSoVersion(context);
            if (!TextUtils.isEmpty(version)) {
                File[] files = dataRoot.listFiles(new SoVersionFilter(version));
                if (files != null && files.length > 1) {
                    Arrays.sort(files, new LastModifiedComparator());
                    for (int i = 0; i < files.length - 1; i++) {
                        FileUtils.deleteFile(files[i]);
                    }
                }
            }
        }
    }

    /**
     * Records consent in memory and as the marker file, so other processes can see it through
     * isPrivacyAccepted. It returns false only when creating the file fails. Before attach,
     * sAppInfo is null, so only the memory flag is set.
     */
    public static boolean ensurePrivacyFlag() {
        boolean ret = true;
        if (!sPrivacyAccepted) {
            sPrivacyAccepted = true;
            File privacyFile = getPrivacyFile();
            if (privacyFile != null && !privacyFile.exists()) {
                try {
                    ret = privacyFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Copies one APK entry to dstDir/dstFileName. Up to five stream attempts are made, and one
     * counts only if the bytes copied equal the entry's declared size. If all five fail,
     * FileUtils.extractFromApk is tried, where 0 means success. A missing or directory entry
     * returns false at once, which lets extractIfChanged move on to the next ABI.
     */
    private static boolean extractEntry(Context context, String entryName, String dstDir, String dstFileName) throws IOException {
        boolean bSuccess = false;

        ZipFile zipFile = getApkZip(context);
        ZipEntry entry = zipFile.getEntry(entryName);
        File fDstDir = null;
        if (null != entry && !entry.isDirectory()) {
            fDstDir = new File(dstDir);
        } else {
            return false;
        }

        if (fDstDir != null && !fDstDir.exists()) {
            fDstDir.mkdirs();
        }

        File dstFile = new File(fDstDir, dstFileName);
        for (int i = 0; i < 5; ++i) {
            long s0 = System.currentTimeMillis();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            // Deleting before each attempt means every retry starts from an empty file.
            FileUtils.deleteFile(dstFile);

            try {
                inputStream = zipFile.getInputStream(entry);
                byte[] data = new byte[8192];
                int n;
                long size = 0;
                outputStream = new FileOutputStream(dstFile);
                while ((n = inputStream.read(data)) > 0) {
                    outputStream.write(data, 0, n);
                    size += n;
                }
                outputStream.flush();

                if (null != inputStream) {
                    inputStream.close();
                    inputStream = null;
                }
                if (null != outputStream) {
                    outputStream.close();
                    outputStream = null;
                }

                // getSize() is -1 when the size is unknown; then every attempt fails this check
                // and the fallback runs.
                if (!dstFile.exists() || size != entry.getSize()) {
                    continue;
                }
                bSuccess = true;
                break;
            } finally {
                if (null != inputStream) {
                    inputStream.close();
                    inputStream = null;
                }
                if (null != outputStream) {
                    outputStream.close();
                    outputStream = null;
                }
            }
        }

        if (!bSuccess) {
            String apkPath = context.getPackageCodePath();
            int ret = 0;
            try {
                long s0 = System.currentTimeMillis();
                ret = FileUtils.extractFromApk(apkPath, entryName, dstDir, dstFileName);
            } catch (Exception e) {
                // Wrapped as IllegalStateException, so the IOException handlers in loadNativeLibs
                // do not catch it; the RuntimeException handler in onAttachBaseContext does.
                throw new IllegalStateException("Extract " + dstFileName + " from " + apkPath + " failed by m2", e);
            }

            if (ret == 0) {
                bSuccess = true;
            }
        }

        if (bSuccess) {
            // A successful copy is made read-only.
            dstFile.setWritable(false);
        }
        return bSuccess;
    }

    private static native int adeb(String apkPath, String packageName);

    /**
     * Builds a diagnostic suffix for extraction errors from these parts: whether classes.dex can
     * be copied to a scratch file, free space in the versioned and cache dirs, APK size, build
     * fingerprint and APK path. An example is
     * "|jeiv1|true|1048576|2097152|5242880|<fingerprint>|<path>|". The scratch file is deleted in
     * finally whatever happens.
     */
    private static String buildVersionKey(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("Invalid null context");
        }

        ApplicationInfo ainfo = context.getApplicationInfo();
        String version = getSoVersion(context);
        String dataDir = getHiddenDir(ainfo.dataDir, version);

        boolean dexExtracted = false;

        StringBuilder sb = new StringBuilder();
        sb.append("|jeiv1");
        try {
            dexExtracted = extractEntry(context, "classes.dex", context.getCacheDir().getPath(), "zextractd.tmp");
        } catch (Exception e) {
        } finally {
            File tmp = new File(context.getCacheDir(), "zextractd.tmp");
            FileUtils.deleteFile(tmp);
        }
        sb.append("|" + dexExtracted);
        sb.append("|" + getFreeSpace2(dataDir));
        sb.append("|" + getFreeSpace2(context.getCacheDir().getPath()));
        File apk = new File(context.getPackageCodePath());
        sb.append("|" + apk.length());
        sb.append("|" + Build.FINGERPRINT);
        sb.append("|" + context.getPackageCodePath());

        sb.append("|");
        return sb.toString();
    }

    /**
     * Works in a fixed order. The first library is extracted by sAbis order and loaded, and only
     * then can nativeGetCpuABI choose the second library's ABI. Last, classes.dex is copied as
     * libappcls.so. Any failure throws IllegalStateException carrying buildVersionKey.
     */
    private static void loadNativeLibs(Context context, String dataDir) {
        String version = getSoVersion(context);
        String targetDir = getHiddenDir(dataDir, version);
        targetDir = targetDir + (targetDir.endsWith("/") ? "" : "/");

        int ret = 0;
        try {
            ret = extractIfChanged(context, targetDir, "libkxqpzmvmpinf.so", null, sAbis);
        } catch (IOException e) {
            throw new IllegalStateException("Error occur while extract infSo, " + buildVersionKey(context), e);
        }

        File infSoFile = new File(targetDir, "libkxqpzmvmpinf.so");
        if (ret >= 0 && infSoFile.exists()) {
            sInfSoPath = infSoFile.getAbsolutePath();
            System.load(infSoFile.getAbsolutePath());
        } else {
            throw new IllegalStateException("Extract infSo error: ret " + ret + ", exists " + infSoFile.exists() + ", length " + infSoFile.length() + ", " + buildVersionKey(context));
        }

        String abi = nativeGetCpuABI();
        List abis = new ArrayList();
        abis.add(abi);
        // On armeabi the list becomes ["armeabi", "armeabi-v7a"], so the armeabi-v7a payload is
        // used when no armeabi entry exists.
        if (TextUtils.equals(abi, "armeabi")) {
            abis.add("armeabi-v7a");
        }

        try {
            ret = extractIfChanged(context, targetDir, "libzmvmpcls.so", null, abis);
        } catch (IOException e) {
            throw new IllegalStateException("Error occur while extract clsSo, " + buildVersionKey(context), e);
        }

        File rawSoFile = new File(targetDir, "libzmvmpcls.so");
        if (ret >= 0 && rawSoFile.exists()) {
            sRawSoPath = rawSoFile.getAbsolutePath();
        } else {
            throw new IllegalStateException("Extract clsSo error: ret " + ret + ", exists " + rawSoFile.exists() + ", length " + rawSoFile.length() + ", " + buildVersionKey(context));
        }

        try {
            // An explicit entry name is given, so the ABI list is not needed here.
            ret = extractIfChanged(context, targetDir, "libappcls.so", "classes.dex", null);
        } catch (IOException e) {
            throw new IllegalStateException("Error occur while extract classes, " + buildVersionKey(context), e);
        }

        File appSoFile = new File(targetDir, "libappcls.so");
        if (ret >= 0 && appSoFile.exists()) {
            sAppClsPath = appSoFile.getAbsolutePath();
        } else {
            throw new IllegalStateException("Extract classes error: ret " + ret + ", exists " + appSoFile.exists() + ", length " + appSoFile.length() + ", " + buildVersionKey(context));
        }
    }

    /**
     * With consent, it finds sPid among ActivityManager's running processes. Without consent, it
     * reads /proc/<pid>/cmdline (up to 512 chars) and keeps the text up to the first NUL, so
     * "com.example:remote\0" gives "com.example:remote". It returns "" when nothing is found.
     */
    private static String getProcessName(Context context) {
        String procName = "";
        if (isPrivacyAccepted()) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == sPid) {
                    procName = process.processName;
                    break;
                }
            }

        } else {
            FileReader reader = null;
            try {
                reader = new FileReader("/proc/" + sPid + "/cmdline");
                char[] chs = new char[512];
                int len = reader.read(chs);
                if (len > 0) {
                    int end = 0;
                    for(; end < len; ++end) {
                        if(chs[end] == '\0') {
                            break;
                        }
                    }
                    if(end > 0) {
                        procName = new String(chs).substring(0, end);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return procName;
    }

    /**
     * Synchronized lazy open of the APK as a ZipFile, reused until closeApkZip.
     */
    private static synchronized ZipFile getApkZip(Context context) throws IOException {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        if (sApkZip == null) {
            sApkZip = new ZipFile(context.getPackageCodePath());
        }
        return sApkZip;
    }

    /**
     * Removes the files directly inside sTempDir, then the directory itself.
     */
    private static void deleteTempDir() {
        if (sTempDir != null) {
            File tempDir = new File(sTempDir);
            if (tempDir.exists()) {
                File[] files = tempDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        FileUtils.deleteFile(file);
                    }
                }
                tempDir.delete();
            }
        }
    }

    /**
     * The field is cleared only when close succeeds; a later getApkZip call then opens a new
     * ZipFile.
     */
    private static synchronized void closeApkZip() {
        if (sApkZip != null) {
            try {
                sApkZip.close();
                sApkZip = null;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * The marker sits at "<dataDir>/.zmvmp/PRIVACY-POLICY-ACCEPTED", outside any versioned
     * subdirectory, so a new version key does not hide it.
     */
    private static File getPrivacyFile() {
        if (sAppInfo != null) {
            File hiddenDir = new File(getHiddenDir(sAppInfo.dataDir, ""));
            File privacyFile = new File(hiddenDir, "PRIVACY-POLICY-ACCEPTED");
            return privacyFile;
        } else {
            return null;
        }
    }

    private static native int nativeGetPF();

    private static native String nativeGetCpuABI();

    private static native void nativeInit(
            String sourceDir, String dexPath, String libPath,
            int targetSdk, String packageName, boolean isMainProcess,
            String libraryDir, int apiLevel);

    /**
     * Until the marker is found, a false result is not cached, so each call checks the file system
     * again. It always returns false before sAppInfo is set.
     */
    public static boolean isPrivacyAccepted() {
        boolean ret = true;
        if (!sPrivacyAccepted) {
            File privacyFile = getPrivacyFile();
            if (privacyFile != null && privacyFile.exists()) {
                sPrivacyAccepted = true;
            }
            ret = sPrivacyAccepted;
        }
        return ret;
    }

    public static int getProtectFlag() {
        return nativeGetPF();
    }

    public static void onAttachBaseContext(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }

        String apkPath = context.getPackageCodePath();
        ApplicationInfo ainfo = context.getApplicationInfo();
        // Set before getProcessName, so that its privacy check can locate the marker file.
        sAppInfo = ainfo;

        String procName = getProcessName(context);
        // This is the main process when the current process name equals the application's default
        // process name; only that process starts DetectionThread.
        boolean isMainProcess = (ainfo != null && ainfo.processName.equals(procName));

        if (apkPath == null || ainfo == null) {
            throw new IllegalStateException("apk: " + apkPath + ", ainfo: " + ainfo);
        }

        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            throw new IllegalStateException("can't access apk: " + apkPath);
        }

        if (!sInitialized) {
            // abi信息，多个于后续逻辑一起使用
            sAbis = FileUtils.getSupportedAbis();
            try {
                loadNativeLibs(context, ainfo.dataDir);
            } catch (RuntimeException e) {
                cleanOldFiles(context, ainfo.dataDir);
                throw e;
            }
            // Called only after loadNativeLibs has loaded the first library and set both payload
            // paths.
            nativeInit(
                    apkPath,
                    sAppClsPath,
                    sRawSoPath,
                    ainfo.targetSdkVersion,
                    context.getPackageName(),
                    isMainProcess,
                    ainfo.nativeLibraryDir,
                    Build.VERSION.SDK_INT
            );
            deleteTempDir();
            cleanOldFiles(context, ainfo.dataDir);
        }
        // After first init this class no longer reads the APK zip, so it is closed here.
        closeApkZip();
        adeb(null, context.getPackageName());

        // The thread is started only on the first attach and only in the main process.
        if (!sInitialized) {
            if (isMainProcess) {
                new DetectionThread(context).start();
            }
        }
        sInitialized = true;
    }
}
