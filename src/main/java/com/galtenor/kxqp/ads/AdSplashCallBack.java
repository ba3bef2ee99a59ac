package com.galtenor.kxqp.ads;

/** What an InterstitialAd of the older generation tells the splash that waits for it. */
public interface AdSplashCallBack {
}
