// Stand-in for Google Mobile Ads (play-services-ads): LoadAdError. The stand-in only ever reports no fill.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) { super(code, message); }

    public ResponseInfo getResponseInfo() { return null; }
}
