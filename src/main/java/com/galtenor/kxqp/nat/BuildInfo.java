/*
 * Caches device ABI and hardware identifiers from android.os.Build once, when the class is first
 * initialized.
 */
package com.galtenor.kxqp.nat;

import android.os.Build;

public final class BuildInfo {
    public static String cpuAbi = Build.CPU_ABI;
    public static String cpuAbi2 = Build.CPU_ABI2;
    public static final String brand = Build.BRAND;
    public static final String board = Build.BOARD;
    public static final String device = Build.DEVICE;
    /**
     * Below SDK 21 this array and the next two are null, so any reader must check for null before
     * iterating.
     */
    public static final String[] supportedAbis = VersionInfo.sdkInt >= 21?Build.SUPPORTED_ABIS:null;
    public static final String[] supportedAbis32Bit = VersionInfo.sdkInt >= 21?Build.SUPPORTED_32_BIT_ABIS:null;
    public static final String[] supportedAbis64Bit = VersionInfo.sdkInt >= 21?Build.SUPPORTED_64_BIT_ABIS:null;
}
