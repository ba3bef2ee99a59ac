/*
 * Builds JSON statistic payloads that describe one ad request through its lifecycle. A lazily
 * created singleton holds global state: the advertising id, the Android id, the SDK version and
 * the cold/hot launch flags. Each RequestParam calls initGlobalParam before it reads those ids,
 * then fixes its launch mode, request index and a base ParamBuilder.
 * ParamBuilder.build(requestParam, eventType, errorCode) records the event time on the
 * RequestParam and derives delta times between events. It then writes the timestamp, delta and
 * adjusted error code into the reused base builder and serializes it to a JSON string.
 */
package com.galtenor.kxqp.ads;

import a.AdSwitch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.galtenor.kxqp.datastore.DataStore;
import prefs.SharedPrefsUtil;
import device.DeviceIdUtils;
import com.galtenor.kxqp.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告行为统计
 */
public class AdStatisticUtil {
    private static final String TAG = "AdStatisticUtil";
    private static final String LAUNCHER_MODE_COLD = "cold";
    private static final String LAUNCHER_MODE_HOT = "hot";
    public static final String AD_FORMAT_INTERSTITIAL = "interstitial";
    public static final String AD_FORMAT_NATIVE_ADVANCED = "native_advanced";

    private static String googleAdId;
    private static String androidId;
    private static String sdkVersion;
    /**
     * Negative codes for cases that are not network errors. When AdSwitch is enabled, build adds
     * RESPONSE_ERROR_CODE_OFFSET to every code, these included: TIMEOUT -1 becomes 2, LOAD -2
     * becomes 1 and DEFAULT -3 becomes 0.
     */
    public static final int RESPONSE_TIMEOUT = -1;
    public static final int RESPONSE_LOAD = -2;
    public static final int RESPONSE_DEFAULT = -3;
    /**
     * AdSwitch原先的错误类型要加上此偏移
     */
    public static final int RESPONSE_ERROR_CODE_OFFSET = 3;

    //统计参数
    private static final String KEY_PLACE_ID = "place_id";
    private static final String KEY_GOOGLE_AD_ID = "google_ad_id";
    private static final String KEY_EVENT = "event";
    private static final String KEY_AD_UNIT_ID = "ad_unit_id";
    private static final String KEY_AD_REQUEST_INDEX = "ad_request_index";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_TIME_STAMP = "timestamp";
    private static final String KEY_SDK_VERSION = "sdk_version";
    private static final String KEY_LAUNCH_MODE = "launch_mode";
    private static final String KEY_DELTA_TIME = "delta_time";
    private static final String KEY_AD_UNIT_FORMAT = "ad_unit_format";

    //平台分类
    private static final String KEY_PLATFORM = "platform";
    public static final int PLATFORM_ADMOB = 1;
    public static final int PLATFORM_APPLOVIN = 2;

    /**
     * ADMOB 初始化标记
     */
    private boolean mAdMobAdInitFlag = false;
    /**
     * Created on first use inside the synchronized getInstance, so concurrent first callers share
     * one instance.
     */
    private static AdStatisticUtil mUtils;
    /**
     * 横幅热启冷启标记
     */
    private boolean isBannerColdLaunch = true;
    /**
     * 开屏冷启标记
     */
    private boolean isSplashCold = true;
    /**
     * Lets setBannerHotLaunch skip its first call; the banner mode turns hot only from the second
     * call on.
     */
    private boolean launchModeChangeFlag = false;

    private boolean mInitFlag = false;

    private AdStatisticUtil() {
    }

    public static synchronized AdStatisticUtil getInstance() {
        if (mUtils == null) {
            mUtils = new AdStatisticUtil();
        }
        return mUtils;
    }

    /**
     * The first call reads the advertising id from the "statistic" preferences and the Android id,
     * with "unknown" as the fallback for both. Later calls only re-read the advertising id while
     * it is still "unknown", so a value stored afterwards is picked up. RequestParam calls this
     * before it builds adRequestIndex.
     */
    public void initGlobalParam(Context context) {
        if (!mInitFlag) {
            mInitFlag = true;
            googleAdId = SharedPrefsUtil.getString(context, "statistic", "google_ad_id", "unknown");
            androidId = DeviceIdUtils.getAndroidId(context);
            if (TextUtils.isEmpty(androidId)) {
                androidId = "unknown";
            }
        } else {
            if ("unknown".equals(googleAdId)) {
                googleAdId = SharedPrefsUtil.getString(context, "statistic", "google_ad_id", "unknown");
            }
        }

        // The SDK version is fetched until a non-empty value is cached; if the call throws, the
        // trace is printed and the next call tries again.
        if (AdStatisticUtil.getInstance().isAdMobAdInitFlag() && TextUtils.isEmpty(sdkVersion)) {
            try {
                sdkVersion = MobileAds.getVersionString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks an event that has no response result, passing RESPONSE_DEFAULT as the error code.
     */
    public static void trackEvent(RequestParam param, int eventType) {
        trackEvent(param, eventType, RESPONSE_DEFAULT);
    }

    /**
     * Load responses always use the ON_AD_LOAD event, with the caller's code as the error code.
     */
    public static void trackResponseEvent(RequestParam param, int errorCode) {
        trackEvent(param, Event.ON_AD_LOAD, errorCode);
    }

    public static void trackEvent(RequestParam param, int eventType, int errorCode) {
        Log.d(TAG, "trackEvent: ");
    }

    public boolean isBannerColdLaunch() {
        return isBannerColdLaunch;
    }

    /**
     * Reading this consumes the flag: the first call in the process returns true (cold) and every
     * later call returns false (hot).
     */
    public boolean isSplashColdLaunch() {
        if (isSplashCold) {
            isSplashCold = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first call only arms launchModeChangeFlag; the second and any later call mark banners as
     * hot for every later RequestParam.
     */
    public void setBannerHotLaunch() {
        if (launchModeChangeFlag) {
            isBannerColdLaunch = false;
        } else {
            launchModeChangeFlag = true;
        }
    }


    private static boolean isPlatformAdMob(RequestParam param) {
        return param != null && AdSwitch.isEnabled();
    }

    private static boolean isPlatformAdMob(int platform) {
        return platform == PLATFORM_ADMOB;
    }

    public boolean isAdMobAdInitFlag() {
        return true;
    }

    public void setAdMobAdInitFlag(boolean adMobAdInitFlag) {
        this.mAdMobAdInitFlag = adMobAdInitFlag;
    }

    /**
     * State for one ad request. It carries the ids and launch mode fixed at construction, the
     * event times set by ParamBuilder.build, and the base builder that each event payload reuses.
     */
    public static class RequestParam {
        /**
         * A null context falls back to the DataStore context. Only the interstitial and
         * native_advanced formats get a launch mode; other formats leave it null. For
         * interstitials, the splash cold flag is consumed here, so only the first interstitial
         * request is reported as cold.
         */
        public RequestParam(Context context, String adUnitId, String adUnitFormat, int placeId) {
            if (context != null) {
                this.context = context.getApplicationContext();
            } else {
                this.context = DataStore.INSTANCE.getContext();
            }

            AdStatisticUtil.getInstance().initGlobalParam(this.context);

            this.adUnitId = adUnitId;
            this.adUnitFormat = adUnitFormat;
            this.placeId = placeId;
            if (AD_FORMAT_INTERSTITIAL.equals(adUnitFormat)) {
                launchMode = AdStatisticUtil.getInstance().isSplashColdLaunch()
                        ? LAUNCHER_MODE_COLD : LAUNCHER_MODE_HOT;
            } else if (AD_FORMAT_NATIVE_ADVANCED.equals(adUnitFormat)) {
                launchMode = AdStatisticUtil.getInstance().isBannerColdLaunch()
                        ? LAUNCHER_MODE_COLD : LAUNCHER_MODE_HOT;
            }
            // The request index is the advertising id, or the Android id when that is "unknown" or
            // "empty", joined to the current millis. For example, id "abc" at time 1000 gives
            // "abc_1000".
            if ("unknown".equals(googleAdId) || "empty".equals(googleAdId)) {
                adRequestIndex = androidId + "_" + System.currentTimeMillis();
            } else {
                adRequestIndex = googleAdId + "_" + System.currentTimeMillis();
            }
        }

        /**
         * The platform is assigned after delegation and before setBaseBuilder, so the builder
         * records the real platform rather than 0.
         */
        public RequestParam(Context context, String adUnitId, String adUnitFormat, int placeId, int platform) {
            this(context, adUnitId, adUnitFormat, placeId);
            this.platform = platform;
            setBaseBuilder();
            LogUtil.log(TAG, "param = " + toString());
        }

        /**
         * Variant without an ad unit id; the delegated constructor stores null for it.
         */
        public RequestParam(Context context, String adUnitFormat, int placeId, int platform) {
            this(context, null, adUnitFormat, placeId);
            this.platform = platform;
            setBaseBuilder();
            LogUtil.log(TAG, "param = " + toString());
        }

        Context context;
        private String adUnitId;
        private String adUnitFormat;
        int placeId;
        private String launchMode;
        private String adRequestIndex;
        private long requestStartTime;
        private long responseTime;
        private long impressionStartTime;
        private long impressionTime;
        private long clickTime;
        private long responseDeltaTime;
        private long impressionDeltaTime;

        private int platform;
        private com.galtenor.kxqp.ads.AdStatisticUtil.ParamBuilder baseBuilder;

        @Override
        public String toString() {
            return "RequestParam{" +
                    "context=" + context +
                    ", adUnitId='" + adUnitId + '\'' +
                    ", adUnitFormat='" + adUnitFormat + '\'' +
                    ", placeId=" + placeId +
                    ", launchMode='" + launchMode + '\'' +
                    ", adRequestIndex='" + adRequestIndex + '\'' +
                    ", requestStartTime=" + requestStartTime +
                    ", responseTime=" + responseTime +
                    ", impressionStartTime=" + impressionStartTime +
                    ", impressionTime=" + impressionTime +
                    ", clickTime=" + clickTime +
                    ", responseDeltaTime=" + responseDeltaTime +
                    ", impressionDeltaTime=" + impressionDeltaTime +
                    ", platform='" + platform + '\'' +
                    ", baseBuilder=" + baseBuilder +
                    '}';
        }

        /**
         * Each call replaces the builder with a fresh one. The ad unit id and SDK version are
         * added only while AdSwitch is enabled; platform, advertising id, request index, format
         * and launch mode are always set.
         */
        public void setBaseBuilder() {
            if (AdSwitch.isEnabled()) {
                baseBuilder = new ParamBuilder()
                        .setSdkVersion(sdkVersion)
                        .setAdUnitId(adUnitId);
            } else {
                baseBuilder = new ParamBuilder();
            }

            baseBuilder.setPlatform(platform)
                    .setGoogleAdId(googleAdId)
                    .setAdRequestIndex(adRequestIndex)
                    .setAdUnitFormat(adUnitFormat)
                    .setLaunchMode(launchMode);

        }

        /**
         * Builds the base builder on first access if no constructor has done so.
         */
        public com.galtenor.kxqp.ads.AdStatisticUtil.ParamBuilder getBaseBuilder() {
            if (baseBuilder == null) {
                setBaseBuilder();
            }
            return baseBuilder;
        }
    }

    //region ParamBuilder Event

    /**
     * Statistic Event
     */
    private static class Event {
        /**
         * Event codes passed as eventType to trackEvent and ParamBuilder.build; each one selects
         * which time field build records.
         */
        private static final int ON_LOAD = 1;
        private static final int ON_AD_LOAD = 2;
        private static final int ON_IMPRESSION = 3;
        private static final int ON_IMPRESSION_SUCCESS = 4;
        private static final int ON_CLICK = 5;
    }

    public static class ParamBuilder {
        /**
         * Insertion-ordered map: a setter called again for the same key replaces the value but
         * keeps its first position, which is also the order in which build() copies keys into the
         * JSONObject.
         */
        private LinkedHashMap<String, Object> params;

        ParamBuilder() {
            params = new LinkedHashMap<>();
        }

        /**
         * 广告加载标识符
         */
        private ParamBuilder setAdRequestIndex(String adRequestIndex) {
            params.put(KEY_AD_REQUEST_INDEX, adRequestIndex);
            return this;
        }

        /**
         * 广告ID
         */
        private ParamBuilder setAdUnitId(String adUnitId) {
            params.put(KEY_AD_UNIT_ID, adUnitId);
            return this;
        }

        /**
         * 广告形式（插屏、横幅）
         */
        private ParamBuilder setAdUnitFormat(String adUnitFormat) {
            params.put(KEY_AD_UNIT_FORMAT, adUnitFormat);
            return this;
        }

        private ParamBuilder setPlaceId(int placeId) {
            params.put(KEY_PLACE_ID, placeId);
            return this;
        }

        private ParamBuilder setGoogleAdId(String googleAdId) {
            params.put(KEY_GOOGLE_AD_ID, googleAdId);
            return this;
        }

        private ParamBuilder setEvent(int event) {
            params.put(KEY_EVENT, event);
            return this;
        }

        /**
         * 错误标志
         */
        private ParamBuilder setErrorCode(int errorCode) {
            params.put(KEY_ERROR_CODE, errorCode);
            return this;
        }

        /**
         * 发生时间
         */
        private ParamBuilder setTimeStamp(long timeStamp) {
            params.put(KEY_TIME_STAMP, timeStamp);
            return this;
        }


        /**
         * SDK 版本
         */
        private ParamBuilder setSdkVersion(String sdkVersion) {
            params.put(KEY_SDK_VERSION, sdkVersion);
            return this;
        }

        /**
         * hot/cold
         */
        private ParamBuilder setLaunchMode(String launchMode) {
            params.put(KEY_LAUNCH_MODE, launchMode);
            return this;
        }

        /**
         * delta time
         */
        private ParamBuilder setDeltaTime(long time) {
            params.put(KEY_DELTA_TIME, time);
            return this;
        }

        private ParamBuilder setPlatform(int platform) {
            params.put(KEY_PLATFORM, platform);
            return this;
        }


        /**
         * 广告统计参数构造
         */
        static String build(RequestParam requestParam, int eventType, int errorCode) {
            // Stamps the current time into the field that matches the event. ON_AD_LOAD derives
            // its delta from requestStartTime, and ON_IMPRESSION_SUCCESS derives its delta from
            // responseTime; each delta is computed only if the earlier time was recorded. For
            // example, a start at 1000 and a response at 1600 give a delta of 600. Other events,
            // and any unknown code, send a delta of 0, and an unknown code also sends a timestamp
            // of 0.
            if (requestParam != null) {
                long timeStamp = 0;
                long deltaTime = 0;
                switch (eventType) {
                    case Event.ON_LOAD:
                        requestParam.requestStartTime = System.currentTimeMillis();
                        timeStamp = requestParam.requestStartTime;
                        break;
                    case Event.ON_AD_LOAD:
                        requestParam.responseTime = System.currentTimeMillis();
                        timeStamp = requestParam.responseTime;
                        if (requestParam.requestStartTime != 0) {
                            requestParam.responseDeltaTime = requestParam.responseTime - requestParam.requestStartTime;
                            deltaTime = requestParam.responseDeltaTime;
                        }
                        break;
                    case Event.ON_IMPRESSION:
                        requestParam.impressionStartTime = System.currentTimeMillis();
                        timeStamp = requestParam.impressionStartTime;
                        break;
                    case Event.ON_IMPRESSION_SUCCESS:
                        requestParam.impressionTime = System.currentTimeMillis();
                        timeStamp = requestParam.impressionTime;
                        if (requestParam.responseTime != 0) {
                            requestParam.impressionDeltaTime = requestParam.impressionTime - requestParam.responseTime;
                            deltaTime = requestParam.impressionDeltaTime;
                        }
                        break;
                    case Event.ON_CLICK:
                        requestParam.clickTime = System.currentTimeMillis();
                        timeStamp = requestParam.clickTime;
                        break;
                }

                // The same builder is reused for every event of a request, so the error code,
                // timestamp and delta written below overwrite the previous event's values.
                if (requestParam.baseBuilder == null) {
                    requestParam.baseBuilder = requestParam.getBaseBuilder();
                }

                if (AdSwitch.isEnabled()) {
                    requestParam.baseBuilder.setErrorCode(errorCode + RESPONSE_ERROR_CODE_OFFSET);
                } else {
                    requestParam.baseBuilder.setErrorCode(errorCode);
                }

                return requestParam.baseBuilder
                        .setTimeStamp(timeStamp)
                        .setDeltaTime(deltaTime)
                        .build();
            } else {
                // A null RequestParam yields an empty JSON object, "{}".
                return new ParamBuilder().build();
            }

        }

        /**
         * Keys that are null or empty are skipped, and a JSONException only drops that key. A null
         * value passed to JSONObject.put removes the key, so an unset SDK version or launch mode
         * is left out of the output.
         */
        public String build() {
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                try {
                    Object value = params.get(key);
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject.toString();
        }
    }
    //endregion
}
