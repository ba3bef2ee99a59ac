/*
 * Base for the ad provider factories, holding numeric ad type codes and provider codes. Subclasses
 * return concrete ads from getAD, and nextFactory links factories into a chain that
 * NativeAd.defaultErrorHandle follows for fallback. The version string is exposed through
 * getJarVersion.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

/*********************************************************************
 * Description   所有广告的基类
 **********************************************************************/
public abstract class AdsFactory extends BaseAd {
    public final String TAG = "AdsFactory";
    /**
     * Ad type codes passed to getAD; NativeAd uses ADTYPE_NATIVE when it asks the next factory for
     * a fallback ad.
     */
    public static final int ADTYPE_BANNER = 0;
    public static final int ADTYPE_NATIVE = 1;
    public static final int ADTYPE_INTERSTITIAL = 2;
    public static final int ADTYPE_NATIVELIST = 3;
    public static final int ADTYPE_SPLASH = 4;
    public static final int ADTYPE_CPU = 5;
    public static final int ADTYPE_ICON = 6;
    public static final int ADTYPE_REWARD = 7;
    // 广告类型
    public static final int FB = 8;
    /**
     * ADMOB and APPLOVIN are the only provider codes that InitFactory.getFactoryByType maps to a
     * factory.
     */
    public static final int ADMOB = 9;
    public static final int BANNER_MAX = 9;
    public static final int APPLOVIN = 51;
    public static final int AD_TYPE_MAX = 52;
    public static final int LS = 24;
    public static final int HT = 25;
    public static final int DEFAULT_AD_TYPE = -1;

    public static final int REQUEST_ORDER_MAX = 4;

    public static final int BD = 1;
    public static final int ZH = 4;
    public static final int JC = 5;
    public static final int AL = 6;
    public static final int JD = 7;
    public static final int MT = 12;
    public static final int CC = 11;
    public static final int GDT = 10;
    public static final int YZX = 14; //优智讯
    public static final int JRTT = 15; //今日头条
    public static final int TOUTIAO_STREAM = 16;//信息流广告

    public static final int GDTNEW = 17;

    public static final int XF = 18;
    public static final int PP = 19;
    public static final int YC = 20;
    public static final int KX = 21;

    public static final int IT = 22;
    public static final int YZ = 23;

    public static final int AYD = 13;

    protected String version = "0";

    private AdsFactory nextFactory;

    public AdsFactory() {
    }

    public AdsFactory(Context context) {
    }

    //广告插件jar包版本号
    public String getJarVersion() {
        return version;
    }

    /**
     * 释放广告ID
     */
    public void destory() {
    }

    /**
     * The caller's assignment picks T, so the cast is unchecked; an ad of another class fails with
     * ClassCastException at the caller.
     */
    public abstract <T> T getAD(int type);


    /**
     * 恢复清单广告位，非清单广告位可以不覆写这个方法
     */

    public void resumAd() {
    }


    public AdsFactory getNextFactory() {
        return nextFactory;
    }

    /**
     * Sets the factory tried next when an ad from this one fails; a null value ends the chain.
     */
    public void setNextFactory(AdsFactory nextFactory) {
        this.nextFactory = nextFactory;
    }
}
