package com.galtenor.kxqp.sdk;

import android.content.Context;

/**
 * Holds the old analytics tracker's session (one per process): the tracker, the account it reports
 * to, the app version and the listener that takes the install referrer.
 */
public final class AnalyticsManager {
    private static AnalyticsManager instance;

    public com.google.android.apps.analytics.l tracker;
    /** No analytics account is configured in this build. */
    public String accountId = "";
    public String appVersion;
    public Context context;
    /** No install-referrer listener in this build. */
    public Object referrerListener;

    private AnalyticsManager(Context context) {
        this.context = context.getApplicationContext();
        try {
            this.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }
}
