/*
 * Base for native ads. Subclasses fill in the title, body, icon and image URL and implement
 * loading, validity and view registration. The no-argument applyNativeAd reuses the context and
 * callback stored by the setters, and requestTime measures from request_start_time. On failure,
 * defaultErrorHandle asks the root factory's next factory for a native ad and loads it with the
 * same callback.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.List;

/*********************************************************************
 * Description  原生广告的基类
 **********************************************************************/
public abstract class NativeAd extends BaseAd {

    /**
     * -1 means no request has started; requestTime returns -1 in that case.
     */
    protected long request_start_time = -1;
    /**
     * Uses the runtime subclass name, so each provider's logs carry its own class name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected AdsFactory rootFactory;
    protected String ad_iconUrl;
    protected String ad_imageUrl;
    protected String ad_body;
    protected String mAdTitle;
    protected Context context;
    protected AdCallBack callback;

    public NativeAd(AdsFactory adsFactory) {
        setRootFactory(adsFactory);
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getAd_body() {
        return ad_body;
    }

    public String getAd_iconUrl() {
        return ad_iconUrl;
    }

    public String getAd_imageUrl() {
        return ad_imageUrl;
    }



    /**
     * 加载原声广告(包含图标，图片，标题，文本等)
     */
    public abstract void applyNativeAd(Context context, AdCallBack callBack);

    /**
     * Missing values are only logged; the abstract overload is still called, with null for
     * whatever was missing.
     */
    public void applyNativeAd() {
        if (context == null) {
            Log.v(TAG, "Error:context don't have value");
        } else if (callback == null) {
            Log.v(TAG, "adListener don't have value");
        }
        applyNativeAd(context, callback);
    }
    /**
     * 广告销毁
     */
    public abstract void destroy();

    /**
     * 是否加载成功
     */
    public abstract boolean isValidOfNative();

    /**
     * 注册广告与view的交互
     */
    public abstract void registerForViewInteraction(View container, List<View> clickChildViews);

    /**
     * 解绑广告与view的交互
     */
    public abstract void unRegisterForViewInteraction(View container, List<View> clickChildViews);


    public void setRootFactory(AdsFactory adsFactory) {
        this.rootFactory = adsFactory;
        cloneBaseData(rootFactory);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(AdCallBack callback) {
        this.callback = callback;
    }

    public abstract void setPlaceId(int placeId);

    public void whenShow() {
    }

    /**
     * 请求广告到获取广告时间
     */

    public long requestTime() {
        // With a start at 1000 and a current time of 1400, this returns 400; with no recorded
        // start, it returns -1.
        if (request_start_time == -1) {
            Log.d(TAG, "no request");
            return -1;
        }

        return (System.currentTimeMillis() - request_start_time);
    }


    /**
     * Moves one step down the factory chain. If the next factory has no native ad, nothing further
     * is tried, and later failures are handled by the fallback ad itself. The result of getAD is
     * cast to NativeAd.
     */
    public void defaultErrorHandle(AdCallBack back, Context context) {
        if (rootFactory != null) {
            AdsFactory nextfactory = rootFactory.getNextFactory();
            if (nextfactory != null) {
                NativeAd nativeAd = (NativeAd) nextfactory.getAD(AdsFactory.ADTYPE_NATIVE);
                if (nativeAd != null) {
                    nativeAd.applyNativeAd(context, back);
                }
            }
        }
    }
}
