// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The steps of one view's animation, played as the pager scrolls. */
public class ViewAnimation {
    private final View view;
    private final List<PageAnimation> animations = new ArrayList<>();

    public ViewAnimation(View view) {
        this.view = view;
    }

    public void addPageAnimaition(PageAnimation animation) {
        animations.add(animation);
    }

    /** Steps of earlier pages end, steps of the current page follow the offset, later ones wait. */
    void play(int position, float offset) {
        if (view == null) {
            return;
        }
        for (PageAnimation animation : animations) {
            if (animation.page < position) {
                animation.play(view, 1);
            } else if (animation.page == position) {
                animation.play(view, offset);
            }
        }
    }
}
