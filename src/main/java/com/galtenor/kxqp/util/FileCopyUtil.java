/*
 * Copies a byte stream or a file to a destination path and creates missing parent directories. It
 * reports success as a boolean instead of throwing.
 */
package com.galtenor.kxqp.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description: 文件复制
 */
public class FileCopyUtil {

    /**
     * 复制数据流到指定路径
     * @param destPath 复制到指定的路径
     * @return 返回是否成功
     */
    public static boolean copyStreamToFile(InputStream is, String destPath) {
        // A null stream or an empty path fails before any file is touched. Past this check the
        // method owns is and closes it in every case.
        if (is == null || TextUtils.isEmpty(destPath)) {
            return false;
        }

        FileOutputStream os = null;
        try {
            File file = new File(destPath);
            File temp = file.getParentFile();
            // For a path with no parent directory, getParentFile returns null. The resulting
            // exception is caught, and the copy reports false.
            if (!temp.exists()) {
                temp.mkdirs();
            }

            // 开始读取
            os = new FileOutputStream(destPath);
            int len;
            byte[] bytes = new byte[1024];
            // Copies in 1 KB chunks until read returns no more bytes. A file already at destPath
            // is overwritten.
            while ((len = is.read(bytes)) > 0) {
                os.write(bytes, 0, len);
            }

            is.close();
            os.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the failure path, where the explicit closes above were
            // skipped.
            closeQuietly(is);
            closeQuietly(os);
        }

        return false;
    }

    /**
     * 复制文件到指定路径
     * @param destPath 复制到指定的路径
     * @return 返回是否成功
     */
    public static boolean copyFileToPath(String fromPath, String destPath) {
        // A missing source file throws on open, and the method returns false.
        InputStream is = null;
        try {
            is = new FileInputStream(new File(fromPath));
            return copyStreamToFile(is, destPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
