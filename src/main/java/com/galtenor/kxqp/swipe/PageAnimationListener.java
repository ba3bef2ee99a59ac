/*
 * Tracks the animation that slides the explore button away. While it runs, the activity's
 * finishing flag is set so the page listener does not restart it on each scroll callback. When it
 * ends, the button is hidden and the flag is cleared.
 */
package com.galtenor.kxqp.swipe;

import android.view.View;
import android.view.animation.Animation;

final class PageAnimationListener implements Animation.AnimationListener {

    private final SwipePageListener pageListener;

    PageAnimationListener(SwipePageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        pageListener.activity.finishing = true;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        pageListener.activity.exploreButton.setVisibility(View.GONE);
        pageListener.activity.finishing = false;
    }
}
