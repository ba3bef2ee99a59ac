// Stand-in for Google Mobile Ads (play-services-ads): NativeAdView, the view a native ad is shown in.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) { super(context); }

    public void setHeadlineView(View view) {}

    public void setNativeAd(NativeAd nativeAd) {}
}
