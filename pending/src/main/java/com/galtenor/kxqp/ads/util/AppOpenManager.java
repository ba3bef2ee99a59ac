/*
 * Loads and shows a Google Mobile Ads app-open ad when the app comes to the foreground or when a
 * caller asks for one. The singleton registers for activity callbacks to track the current
 * activity, and for process ON_START, which calls tryShowAd with type 1; showAdWithCallback sends
 * other types to the same method. tryShowAd shows a cached ad loaded less than four hours ago, or
 * lets the caller continue at once and starts a load so a later call can show one. The static
 * adLoading and adShowing flags and the cached appOpenAd tie loading, showing and dismissal
 * together, and results are written to AdPreferences as timestamps or failure counts.
 */
package com.galtenor.kxqp.ads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galtenor.kxqp.util.SystemUtil;
import com.galtenor.kxqp.util.log.LogUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.shell.core.base.AppContextHolder;
import com.shell.core.callback.SplashCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 管理 App Open 冷启动广告的加载与展示。
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Set only when the constructor finished registering listeners; while it stays false,
     * getInstance builds a new instance on each call.
     */
    private static boolean initialized = false;
    private static AppOpenManager instance;
    /**
     * Wall-clock time of the last successful load, which isAdAvailable compares against a
     * four-hour window.
     */
    private long loadTimeMillis;
    private Activity currentActivity;
    /**
     * Stays null when the constructor returned early; tryShowAd then falls back to the context
     * from AppContextHolder.
     */
    private Context context;
    /**
     * 排除某些界面不播冷启动广告。
     */
    private List<Class<Activity>> excludedActivities = new ArrayList<>();
    /**
     * Keep track of if an ad is currently showing.
     */
    private static boolean adShowing = false;
    /**
     * Guards against overlapping requests and is cleared only inside the two load callbacks.
     */
    private static boolean adLoading = false;
    private AppOpenAd appOpenAd = null;

    /**
     * Constructor.
     */
    private AppOpenManager(Application myApplication) {
        // Returns before registering anything when ads are disabled or isCannonProcess reports
        // true, which leaves initialized false and context null.
        LogUtil.d(LOG_TAG, "AppOpenManager: process =" + SystemUtil.getProcessName());
        // 评估是否需要展示广告
        boolean isNeedShowUI = AdConditionHelper.isAdEnabled(myApplication);
        if (!isNeedShowUI) {
            return;
        }
        // 是否是炮灰进程
        boolean isCannon = AdConditionHelper.isCannonProcess(myApplication);
        if (isCannon) {
            return;
        }

        // context is assigned before the observer is added because ProcessLifecycleOwner replays
        // ON_START to a new observer when the process is already started, and that reaches
        // tryShowAd and loadAd.
        this.context = myApplication;
        myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        initialized = true;
    }

    /**
     * Synchronized so concurrent callers share one instance; once initialized is true, the same
     * instance is returned without checking the ad conditions again.
     */
    public synchronized static AppOpenManager getInstance(Application application) {
        LogUtil.d(LOG_TAG, "getInstance: 2 application = " + application);
        if (instance == null) {
            instance = new AppOpenManager(application);
        } else if (!initialized) {
            // 此前初始化时条件未满足，未注册监听，重新初始化
            instance = new AppOpenManager(application);
        }
        return instance;
    }

    /**
     * Uses the application held by AppContextHolder, so it rebuilds a failed instance in the same
     * way getInstance does.
     */
    public synchronized static AppOpenManager getDefaultInstance() {
        LogUtil.d(LOG_TAG, "getInstance: 1");
        return getInstance(AppContextHolder.getApplication());
    }

    /**
     * Request an ad.
     */
    public void loadAd() {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isAdAvailable()) {
            return;
        }

        if (adLoading) {
            // 已经处于加载中，不要重复加载
            return;
        }
        // Set before the asynchronous request, so a second loadAd call that arrives before either
        // callback returns early.
        adLoading = true;

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        LogUtil.d(LOG_TAG, "onAdLoaded: ");
                        // Storing the ad together with its load time makes isAdAvailable true for
                        // the next four hours.
                        appOpenAd = ad;
                        loadTimeMillis = System.currentTimeMillis();
                        adLoading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        LogUtil.d(LOG_TAG, "onAdFailedToLoad: loadAdError = " + loadAdError);
                        // No retry is scheduled here; the next tryShowAd or a dismissed ad starts
                        // another loadAd.
                        adLoading = false;
                    }

                };

        AdRequest request = buildAdRequest();
        fetchAd(request, loadCallback);
    }


    private void fetchAd(AdRequest request, AppOpenAd.AppOpenAdLoadCallback loadCallback) {
        // Every request uses this ad unit id and asks for portrait orientation.
        String adUnit = "ca-app-pub-0000000000000000/0000000000";
        LogUtil.d(LOG_TAG, "fetchAd: adUnit = " + adUnit);
        // Without a context no request is sent, and neither load callback runs.
        if (context != null) {
            // Create a new ad request.
            AppOpenAd.load(context, adUnit, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        }
    }

    // 广告请求
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Check if ad exists and can be shown.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3h59m ago
        // (14,340,000 ms) passes, and at exactly four hours it fails.
        long dateDifference = (System.currentTimeMillis() - loadTimeMillis);
        long numMilliSecondsPerHour = TimeUnit.HOURS.toMillis(1);
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * The shared gate for tryShowAd, loadAd and the preload branch: a cached ad loaded under four
     * hours ago.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both the started and the resumed callbacks record the activity that appOpenAd.show will
        // attach to.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        LogUtil.d(LOG_TAG, "onActivityResumed: activity = " + activity);
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is the tracked one, so
        // destroying a background activity leaves the foreground one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * 尝试显示冷启动广告。
     *
     * @param callback 可以为空，如果需要拿到操作结果就不能为空。
     */
    public void tryShowAd(int type, SplashCallback callback) {
        // Every path invokes the callback exactly once: right away when no ad is shown, or later
        // from the dismiss or failed-to-show callback. The context is fetched here when the
        // constructor returned early.
        if (context == null) {
            // 本实例未经常规化初始化(此前未成功注册监听)。
            context = AppContextHolder.getContext();
        }
        if (context == null) {
            // 仍然无法获取到 context
            invokeContinue(callback);
            return;
        }

        // Type 1 is the value the foreground hook passes; it is exempt from the failure counter
        // below and writes main_splash_last_time when shown.
        final boolean isMainSplash = type == 1;
        boolean canShowAd = AdConditionHelper.canShowAd(context, type);
        if (canShowAd) {
            // 可以显示广告
            if (isAdAvailable()) {
                // Skipping while adShowing is set prevents a second show during an ad, and the ad
                // stays cached for the next call.
                if (SystemUtil.isActivityInvalid(currentActivity) || adShowing) {
                    // 当前activity无效，或广告正在显示，直接放行
                    invokeContinue(callback);
                    return;
                }

                LogUtil.d(LOG_TAG, "Will show ad.");
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                LogUtil.d(LOG_TAG, "onAdDismissedFullScreenContent: ");
                                // The ad must be cleared before loadAd, or isAdAvailable would
                                // still be true and loadAd would return without sending a request.
                                appOpenAd = null;
                                adShowing = false;
                                invokeContinue(callback);
                                // 加载下一个广告
                                loadAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // 广告展示失败，需要继续展示下一界面。
                                LogUtil.d(LOG_TAG, "onAdFailedToShowFullScreenContent: ");
                                // adShowing is set only on a successful show, so it is left
                                // unchanged here.
                                appOpenAd = null;
                                invokeContinue(callback);
                                // 加载下一个广告
                                loadAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                LogUtil.d(LOG_TAG, "onAdShowedFullScreenContent: ");
                                // Set once the SDK reports the ad on screen, and cleared again on
                                // dismissal.
                                adShowing = true;
                                // 记录显示的时间，并清除失败计数。
                                recordSplashShown(type);
                            }
                        };
                // The callback is attached before show so that every outcome reaches
                // invokeContinue.
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(currentActivity);
            } else {
                // The caller continues at once rather than waiting for the new load.
                invokeContinue(callback);
                // 拉取新的广告以便下一次显示
                loadAd();

                // Example: for type 2 with a stored count of 3, the key formed from getPref and
                // failedcount becomes 4; recordSplashShown resets it to 0 the next time an ad is
                // shown.
                if (!isMainSplash) {
                    String prefKey = InitFactory.getPref("sl", type);
                    String key = prefKey + "failedcount";
                    int count = AdPreferences.prefs.getInt(key, 0);
                    AdPreferences.prefs.edit().putInt(key, count + 1).apply();
                }
            }
        } else {
            LogUtil.d(LOG_TAG, "Can not show ad.");
            invokeContinue(callback);
            // 非炮灰进程且当前没有可用广告时，预先拉取广告
            boolean isCannon = AdConditionHelper.isCannonProcess(context);
            if (!isCannon) {
                if (!isAdAvailable()) {
                    loadAd();
                }
            }
        }
    }

    /**
     * 记录显示的时间，并清除失败计数。
     */
    private void recordSplashShown(int source) {
        // A single batched apply resets the failure count and stores the show time under the
        // per-type key and under a shared key chosen by whether source is 1.
        String prefKey = InitFactory.getPref("sl", source);
        long hideTime = System.currentTimeMillis();
        String lastFailKey = prefKey + "failedcount";
        // 清除失败计数
        AdPreferences.prefs.edit()
                .putInt(lastFailKey, 0)
                .putLong(prefKey + "lasttime", hideTime)
                .putLong(source == 1 ? "main_splash_last_time" : "shortcut_splash_lasttime", hideTime)
                .apply();
    }

    private void invokeContinue(SplashCallback callback) {
        LogUtil.d(LOG_TAG, "callContinue: mCallback = " + callback);
        // A null callback is allowed, as in showAd, and means no caller waits for the result.
        if (callback != null) {
            callback.onContinue();
        }
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void showAd() {
        LogUtil.d(LOG_TAG, "showAd");
        // Only show ad if there is a current activity.
        if (currentActivity == null) {
            return;
        }
        // 当前的activity是否在排除列表中。
        for (Class<Activity> excludedActivity : excludedActivities) {
            // Matches the exact class only, so subclasses of an excluded activity still get the
            // ad.
            if (currentActivity.getClass() == excludedActivity) {
                return;
            }
        }
        tryShowAd(1, null);
    }

    public void showAdWithCallback(int type, SplashCallback callback) {
        LogUtil.d(LOG_TAG, "showAd callback = " + callback);
        tryShowAd(type, callback);
    }

    /**
     * Stops the next foreground event from showing an ad until another activity starts or resumes.
     */
    public void clearCurrentActivity() {
        currentActivity = null;
    }

    public void setExcludedActivities(List<Class<Activity>> activities) {
        // Stores the caller's list reference itself, so later changes to that list affect showAd.
        this.excludedActivities = activities;
    }
}
