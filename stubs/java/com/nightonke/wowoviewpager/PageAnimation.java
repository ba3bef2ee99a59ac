// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

import android.view.View;

/** One step of a view's animation: on page [page], from startOffset to endOffset of the swipe. */
public abstract class PageAnimation {
    final int page;
    final float startOffset;
    final float endOffset;
    final Eases.EaseType easeType;

    PageAnimation(int page, float startOffset, float endOffset, Eases.EaseType easeType) {
        this.page = page;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.easeType = easeType;
    }

    /** Plays the step at the pager's offset (0..1) within this step's page. */
    void play(View view, float offset) {
        float t;
        if (offset <= startOffset) {
            t = endOffset <= startOffset && offset >= endOffset ? 1 : 0;
        } else if (offset >= endOffset) {
            t = 1;
        } else {
            t = (offset - startOffset) / (endOffset - startOffset);
        }
        apply(view, easeType == null ? t : easeType.ease(t));
    }

    abstract void apply(View view, float progress);
}
