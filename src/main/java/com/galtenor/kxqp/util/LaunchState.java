/*
 * Holds a process-wide launch flag and the time of the last markTimestamp call in static,
 * unsynchronized fields.
 */
package com.galtenor.kxqp.util;

public class LaunchState {
    private static long lastTimestamp;
    public static boolean enabled;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean isValid) {
        enabled = isValid;
    }

    public static void markTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

}
