// Stand-in for Google Mobile Ads (play-services-ads): MobileAds. It initialises at once and serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, Runnable onInitialized) { onInitialized.run(); }

    public static String getVersionString() { return "0.0.0-standin"; }
}
