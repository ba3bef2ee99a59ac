// Stand-in for the old Google Analytics for Android tracker (GoogleAnalyticsTracker, shipped
// obfuscated as com.google.android.apps.analytics.l), which no registry serves. Only the members
// FirstStartActivity calls: it keeps the session state and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class l {
    private static final l INSTANCE = new l();
    private String accountId;
    private Object referrerListener;
    private boolean started;

    /** The tracker. */
    public static l a() {
        return INSTANCE;
    }

    /** Prepares the tracker for a session. */
    public void e() {
        started = false;
    }

    /** Starts a session for the account. */
    public void a(String accountId, String appVersion, Context context) {
        this.accountId = accountId;
        started = true;
    }

    /** Sets the listener for the install referrer. */
    public void a(Object referrerListener) {
        this.referrerListener = referrerListener;
    }

    /** Stops the session. */
    public void d() {
        started = false;
    }
}
