package com.galtenor.kxqp.nat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File helpers of the native bootstrap. */
final class FileUtils {
    static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static void writeFile(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    static boolean is64Bit() {
        return VersionInfo.sdkInt >= 23 ? android.os.Process.is64Bit() : System.getProperty("os.arch", "").contains("64");
    }

    /** Deletes a file, or a directory with all it holds. */
    static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFile(child);
        }
        file.delete();
    }

    /**
     * The second way out of the APK: reads it as a stream instead of through its zip directory.
     * Returns 0 when the entry was written to dir/name, -1 when the APK has no such entry.
     */
    static int extractFromApk(String apk, String entry, String dir, String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(apk).toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory() && e.getName().equals(entry)) {
                    new File(dir).mkdirs();
                    File dst = new File(dir, name);
                    dst.delete();
                    try (OutputStream out = new FileOutputStream(dst)) {
                        copy(zip, out);
                    }
                    return 0;
                }
            }
        }
        return -1;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /** The device's ABIs, preferred first. */
    static List getSupportedAbis() {
        return BuildInfo.supportedAbis != null ? Arrays.asList(BuildInfo.supportedAbis) : Arrays.asList(BuildInfo.cpuAbi, BuildInfo.cpuAbi2);
    }
}
