package com.galtenor.kxqp.nat;

import java.io.File;
import java.io.FileFilter;

/** Accepts the library directories (so_<size>_<mtime>) of APK versions other than the given one. */
final class SoVersionFilter implements FileFilter {
    private final String version;

    SoVersionFilter(String version) {
        this.version = version;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.getName().startsWith("so_") && !file.getName().equals(version);
    }
}
