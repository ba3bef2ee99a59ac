/*
 * Keeps first-run markers in the statistic_flag preferences file: the time the app was first
 * entered, and whether the first add is still pending. Each answer is cached in a static Boolean
 * after it is first read. isFirstAdd requires isFirstIn, so recordFirstIn must run before
 * recordAddStartTime can store anything. An isFirstAdd answer cached as false before that stays
 * false for the rest of the process.
 */
package com.galtenor.kxqp.util;

import android.content.Context;

import prefs.SharedPrefsUtil;

/**
 * @Description: 首次启动
 */
public class FirstLaunchStats {

    /**
     * Null means the value has not yet been read. recordFirstIn and clearFirstAdd update both the
     * cache and the preference.
     */
    protected static Boolean firstInTimeFlag;
    protected static Boolean firstAddFlag;

    /**
     * 文件名称
     */
    private static final String FILE_FIRST_TIME = "statistic_flag";

    /**
     * 首次添加开始时间
     */
    private static final String KEY_ADD_FIRST_TIME = "first_add_start_time";
    /**
     * 记录一下第一次进入的时间
     */
    private static final String KEY_IN_FIRST_TIME = "first_in_time";
    /**
     * 是否为第一次添加
     */
    private static final String KEY_ADD_FIRST_INFO = "first_add";

    public static void recordAddStartTime(Context context) {
        // Stores the current time only while the first add is pending. Repeated calls overwrite
        // the time until clearFirstAdd is called.
        if (isFirstAdd(context)) {
            SharedPrefsUtil.putLong(context,
                    FirstLaunchStats.FILE_FIRST_TIME, FirstLaunchStats.KEY_ADD_FIRST_TIME, System.currentTimeMillis());
        }
    }

    public static void recordFirstIn(Context context) {
        // Overwrites any earlier entry time on every call.
        SharedPrefsUtil.putLong(context, FirstLaunchStats.FILE_FIRST_TIME, FirstLaunchStats.KEY_IN_FIRST_TIME, System.currentTimeMillis());
        firstInTimeFlag = Boolean.TRUE;
    }

    /**
     * 是否为首次添加
     */
    public static boolean isFirstAdd(Context context) {
        if (FirstLaunchStats.firstAddFlag != null) {
            return FirstLaunchStats.firstAddFlag;
        }

        // A missing first_add key counts as a pending first add, but only once an entry time has
        // been recorded.
        FirstLaunchStats.firstAddFlag = SharedPrefsUtil.getBoolean(context,
                FirstLaunchStats.FILE_FIRST_TIME, FirstLaunchStats.KEY_ADD_FIRST_INFO, true) && isFirstIn(context);
        return FirstLaunchStats.firstAddFlag;
    }

    /**
     * 是否已记录首次进入时间
     */
    public static boolean isFirstIn(Context context) {
        if (FirstLaunchStats.firstInTimeFlag != null) {
            return FirstLaunchStats.firstInTimeFlag;
        }

        // A stored time of 0, or no stored value, means the app has not been entered yet.
        FirstLaunchStats.firstInTimeFlag = SharedPrefsUtil.getLong(context,
                FirstLaunchStats.FILE_FIRST_TIME, FirstLaunchStats.KEY_IN_FIRST_TIME, 0L) != 0L;
        return FirstLaunchStats.firstInTimeFlag;
    }

    /**
     * 清除首次添加标记
     */
    public static void clearFirstAdd(Context context) {
        SharedPrefsUtil.putBoolean(context, FirstLaunchStats.FILE_FIRST_TIME, FirstLaunchStats.KEY_ADD_FIRST_INFO, false);
        FirstLaunchStats.firstAddFlag = Boolean.FALSE;
    }
}
