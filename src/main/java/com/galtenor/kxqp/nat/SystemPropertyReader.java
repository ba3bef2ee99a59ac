/*
 * Reads Android system properties by reflection on the hidden
 * android.os.SystemProperties.get(String, String) and caches the method. The ABI fields are filled
 * once at class initialization. Any failure yields "" or an empty array instead of an exception.
 */
package com.galtenor.kxqp.nat;

import android.text.TextUtils;

import java.lang.reflect.Method;

public final class SystemPropertyReader {
    /**
     * This field has no initializer, so the method cached while the later static fields initialize
     * is kept.
     */
    private static Method propertyGetter;
    public static final String cpuAbi = getProperty("ro.product.cpu.abi");
    public static final String cpuAbi2 = getProperty("ro.product.cpu.abi2");
    public static final String[] cpuAbiList = getPropertyList("ro.product.cpu.abilist", ",");
    public static final String[] cpuAbiList32 = getPropertyList("ro.product.cpu.abilist32", ",");
    public static final String[] cpuAbiList64 = getPropertyList("ro.product.cpu.abilist64", ",");

    private static String getProperty(String key) {
        if(propertyGetter == null) {
            try {
                Class systemProperties = Class.forName("android.os.SystemProperties");
                // If the lookup fails, the field stays null, and every later call retries the
                // reflection before returning "".
                propertyGetter = systemProperties.getDeclaredMethod("get", new Class[]{String.class, String.class});
                propertyGetter.setAccessible(true);
            } catch (Exception e) {
            }
        }

        if(propertyGetter != null) {
            try {
                return (String)propertyGetter.invoke((Object)null, new Object[]{key, ""});
            } catch (Exception e) {
            }
        }

        return "";
    }

    private static String[] getPropertyList(String key, String regex) {
        String prop = getProperty(key);
        // "arm64-v8a,armeabi-v7a,armeabi" splits into three entries; an empty or missing property
        // gives a zero-length array.
        return TextUtils.isEmpty(prop)?new String[0]:prop.split(regex);
    }
}
