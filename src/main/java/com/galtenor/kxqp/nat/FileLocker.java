package com.galtenor.kxqp.nat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A lock held on a file, so processes that extract the same file take turns. lock(timeoutMs) waits
 * for it, without limit when timeoutMs is 0; unlock() releases it.
 */
final class FileLocker {
    private final File file;
    private RandomAccessFile raf;
    private FileLock lock;

    FileLocker(String path) {
        this.file = new File(path);
    }

    void lock(long timeoutMs) throws IOException {
        raf = new RandomAccessFile(file, "rw");
        long end = System.currentTimeMillis() + timeoutMs;
        if (timeoutMs <= 0) {
            lock = raf.getChannel().lock();
            return;
        }
        while ((lock = raf.getChannel().tryLock()) == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (lock == null) {
            throw new IOException("Lock timeout: " + file);
        }
    }

    void unlock() {
        try {
            if (lock != null) lock.release();
            if (raf != null) raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lock = null;
        raf = null;
    }
}
