/*
 * Caches the device's SDK level and release string from Build.VERSION at class initialization.
 */
package com.galtenor.kxqp.nat;

import android.os.Build;

public final class VersionInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String release = Build.VERSION.RELEASE;
}
