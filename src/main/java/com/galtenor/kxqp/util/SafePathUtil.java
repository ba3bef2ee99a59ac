/*
 * Returns the target's path, turning null into an empty string so callers always get a non-null
 * value.
 */
package com.galtenor.kxqp.util;

import androidx.annotation.NonNull;

public final class SafePathUtil {
    @NonNull
    public static String getSafePath(IconLoader.IconTarget target) {
        String path = target.getPath();
        if (path == null) {
            path = "";
        }
        return path;
    }
}
