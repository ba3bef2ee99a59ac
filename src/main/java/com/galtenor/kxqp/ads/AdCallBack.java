package com.galtenor.kxqp.ads;

/** What a NativeAd of the older generation tells the screen that asked for it. */
public interface AdCallBack {
}
