/*
 * Base for interstitial ads, holding the owning factory, context and callback. It tracks one
 * request with a start-time sentinel of -1 meaning idle. setStartTime, isRequestTimeOut and
 * resetRequestStartTime must bracket each request, and setTimeout can lower or raise the default
 * 10 second limit from preferences.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * 插屏广告基类
 */
public abstract class InterstitialAd extends BaseAd {
    public final String TAG = "InterstitialAd";
    public AdsFactory rootFactory;
    public Context context;
    public AdSplashCallBack callBack;
    public static final int TYPE_REQUESTTIME = 1000;
    public static final int TYPE_AD_ERROR = 1001;
    public static final int TYPE_AD_IMPRESSION_ERROR = 1002;
    /**
     * -1 means no request in flight; isRequesting and isRequestTimeOut both depend on this
     * sentinel.
     */
    public long mRequestStartTime = -1;
    public long mTimeout = TimeUnit.SECONDS.toMillis(10);

    public InterstitialAd(AdsFactory adsFactory) {
        rootFactory = adsFactory;
        // Called with the factory right after it is stored, so base data comes from the factory
        // that created this ad.
        cloneBaseData(rootFactory);
    }

    /**
     * 广告销毁
     */
    public void destroy() {
    }



    public void setRootFactory(AdsFactory adsFactory) {
        this.rootFactory = adsFactory;
    }

    /**
     * 发起请求和展示广告调用的必要方法
     */
    public abstract void applyInterstitialAd(Context context, AdSplashCallBack callBack);

    public void setCallBack(AdSplashCallBack callBack) {
        this.callBack = callBack;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract void setPlaceId(int placeId);

    public void resetRequestStartTime() {
        mRequestStartTime = -1;
    }

    public boolean isRequesting() {
        return mRequestStartTime != -1;
    }

    /**
     * Only an active request can time out. For example, with the 10000 ms default, a start at 1000
     * and a current time of 12000 give 11000 > 10000, which is true.
     */
    public boolean isRequestTimeOut() {
        return isRequesting() && System.currentTimeMillis() - mRequestStartTime > mTimeout;
    }

    public void setStartTime() {
        mRequestStartTime = System.currentTimeMillis();
    }

    /**
     * Reads "splashOutTime" in milliseconds and accepts it only in the range (0, 20000]. A missing
     * value (-1), zero, or anything like 25000 keeps the current timeout.
     */
    public void setTimeout(Context context) {
        int configTimeOut = context.getSharedPreferences(InitFactory.ADSP_NAME, Context.MODE_MULTI_PROCESS)
                .getInt("splashOutTime", -1);
        if (configTimeOut > 0 && configTimeOut <= TimeUnit.SECONDS.toMillis(20)) {
            mTimeout = configTimeOut;
        }
        Log.d(TAG, "mTimeout = " + mTimeout + " configTimeOut = " + configTimeOut);
    }

}
