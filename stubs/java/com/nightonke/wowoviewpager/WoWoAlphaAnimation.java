// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

import android.view.View;

public class WoWoAlphaAnimation extends PageAnimation {
    private final float fromAlpha;
    private final float toAlpha;

    public WoWoAlphaAnimation(int page, float startOffset, float endOffset, float fromAlpha, float toAlpha,
                              Eases.EaseType easeType, boolean useSameEaseTypeBack) {
        super(page, startOffset, endOffset, easeType);
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    void apply(View view, float progress) {
        view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * progress);
    }
}
