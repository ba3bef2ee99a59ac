/*
 * Resolves a provider code to its singleton factory and stamps that code as the factory's ad
 * source. It also holds the preference file names and key strings for ad switch settings. getPref
 * derives per-index preference keys from a base key.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.ads.admob.AdMobFactory;
import com.galtenor.kxqp.ads.applovin.AppLovinFactory;

/*********************************************************************
 * Description   广告初始化
 **********************************************************************/
public class InitFactory {
    public static final String ADSP_NAME = "adSwitcher";
    public static final String AD_TIME_SP_NAME = "adSwitcherTime";
    private static final String TAG = "InitFactory";
    private static final boolean DEBUG = false;

    /**
     * Fixed list of name strings exposed for other code; nothing in this class reads it.
     */
    public static final String[] JAR_NAMES = new String[]{"bd", "zh", "jc", "al", "gdt",
            "cc", "fb", "admob", "mt", "jrtt", "gdtnew", "xf", "pp", "clib", "yc", "kx", "it",
            "yz", "ls", "ht"};

    /**
     * Mutable process-wide counters, starting at 1, that other code may overwrite.
     */
    public static int b_total = 1;
    public static int sp_total = 1;
    public static int ch_total = 1;

    public static final String KEY_POS = "pos";
    public static final String KEY_CON = "con";
    public static final String KEY_BID = "bid";
    public static final String KEY_TIME = "time";
    public static final String KEY_FLAG = "flag";

    public static final String KEY_LASTTIME = "lasttime";

    public static final String KEY_B_TOTAL = "b_total";
    public static final String KEY_BANNER_NAME = "bl";

    public static final String KEY_SP_TOTAL = "sp_total";
    public static final String KEY_SPLASH_NAME = "sl";
    public static final String KEY_SPLASH_NAME1 = "al";


    public static final String KEY_SPLASH_APP_NAME_2 = "sl_2";
    public static final String KEY_SPLASH_APP_NAME_3 = "sl_3";


    public static final String KEY_SPLASH_START_TIME = "splashStartMinute";
    public static final String KEY_SPLASH_MININTER_TIME = "minInterTime";
    public static final String KEY_CH_TOTAL = "ch_total";
    public static final String KEY_CH_NAME = "cl";
    public static final String KEY_CH_LASTTYPE = "lasttype";

    public static final String KEY_CH = "ch";
    public static final String KEY_BAN_SC_TIME = "scti";
    public static final String KEY_BDCC = "bdallice";

    public static final String KEY_CODE_TIME = "codetime";
    public static final String KEY_HOT_TIME = "hottime";

    public static final String KEY_SPLASH_TAG = "sp";

    public static final String KEY_SPLASH_TAG1 = "ap";


    public static final String KEY_TRYLUCKY_NAME = "trylucky";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FAILE_COUNT = "failedcount";

    public static final String KEY_MAIN_SPLASH_LAST_TIME = "main_splash_last_time";//开屏广告时间
    public static final String KEY_SHORTCUT_SPLASH_LAST_TIME = "shortcut_splash_lasttime";

    /**
     * Mutable static limit, starting at 2, readable and writable by other code.
     */
    public static int failedMaxCount = 2;

    /**
     * Only ADMOB and APPLOVIN produce a factory; any other code returns null, so callers must
     * null-check. The code is passed to setAd_source so the returned factory carries the provider
     * it came from.
     */
    public static AdsFactory getFactoryByType(Context mContext, int type) {
        Log.d(TAG, "getFactoryByType: " + type);
        AdsFactory factory = null;
        Log.d(TAG, "type: " + type);
        switch (type) {
            case AdsFactory.ADMOB:
                factory = AdMobFactory
                        .getInstance(mContext);

                break;
            case AdsFactory.APPLOVIN:
                factory = AppLovinFactory
                        .getInstance(mContext);
                break;
        }
        if (factory != null) {
            Log.v(TAG, " version:" + factory.version);
            factory.setAd_source(type);
        }
        return factory;
    }

    /**
     * Joins a key and an index with an underscore; for example, getPref("bl", 2) returns "bl_2".
     */
    public static String getPref(String key, int value) {
        return key + "_" + value;
    }
}
