package com.galtenor.kxqp.nat;

import java.io.File;
import java.util.Comparator;

/** Oldest first. */
final class LastModifiedComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
