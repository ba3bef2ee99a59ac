/*
 * Forwards AppsFlyer events with values to AppsFlyerHelper on a ThreadUtil worker, so the calling
 * thread does not wait on the tracking call.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

import com.brabezo.u4t.epr54wtc.AppsFlyerHelper;
import com.galtenor.kxqp.util.ThreadUtil;

import java.util.Map;

public class AppsFlyerUtil {

    public static void trackEvent(Context context, String eventName) {
    }

    public static void trackEvent(Context context, String event, Map<String, Object> values) {
        // A null context drops the event before any task is queued.
        if (context == null) {
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    AppsFlyerHelper.trackEvent(context, event, values);
                }
            }
        });
    }
}
