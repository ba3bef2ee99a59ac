// Stand-in for Google Mobile Ads (play-services-ads): AdListener, what a native ad loader reports (all callbacks optional).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}

    public void onAdImpression() {}
}
