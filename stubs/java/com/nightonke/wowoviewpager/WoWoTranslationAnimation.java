// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

import android.view.View;

/** Moves a view from (fromX, fromY) by (deltaX, deltaY), as translations from its layout place. */
public class WoWoTranslationAnimation extends PageAnimation {
    private final float fromX;
    private final float fromY;
    private final float deltaX;
    private final float deltaY;

    public WoWoTranslationAnimation(int page, float startOffset, float endOffset, float fromX, float fromY,
                                    float deltaX, float deltaY, Eases.EaseType easeType, boolean useSameEaseTypeBack) {
        super(page, startOffset, endOffset, easeType);
        this.fromX = fromX;
        this.fromY = fromY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    void apply(View view, float progress) {
        view.setTranslationX(fromX + deltaX * progress);
        view.setTranslationY(fromY + deltaY * progress);
    }
}
