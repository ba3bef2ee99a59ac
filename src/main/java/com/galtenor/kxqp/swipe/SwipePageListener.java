/*
 * Drives the three-page guide pager in NavActivity2 from ViewPager callbacks. When a scroll
 * settles on page 0, it queues a delayed code 0 message that NavHandler turns into a move to page
 * 1. When it settles on page 2, it either runs the mode check or shows the explore button with its
 * entrance animation. Scrolling off page 2 starts the button's exit animation, and
 * PageAnimationListener sets the shared finishing flag so that animation is not restarted on every
 * frame.
 */
package com.galtenor.kxqp.swipe;

import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;

final class SwipePageListener implements ViewPager.OnPageChangeListener {

    final NavActivity2 activity;

    SwipePageListener(NavActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Unless the activity is animating, every state change resets the page views and makes all
        // the decorative views visible again.
        boolean animating = activity.animating;
        if (!animating) {
            NavActivity2.resetPageViews(activity);
            activity.bg2View.setVisibility(View.VISIBLE);
            activity.bg4View.setVisibility(View.VISIBLE);
            activity.lifeAccountView.setVisibility(View.VISIBLE);
            activity.cupConchView.setVisibility(View.VISIBLE);
            activity.surfBoardView.setVisibility(View.VISIBLE);
            activity.deviceView.setVisibility(View.VISIBLE);
            activity.titleBarView.setVisibility(View.VISIBLE);
            activity.flowerView.setVisibility(View.VISIBLE);
        }

        // First page settled: move on to the next page after a short delay
        if (activity.viewPager.getCurrentItem() == 0 && state == 0) {
            // Pending code 0 messages are removed first, so repeated idle callbacks restart the
            // 1500 ms delay instead of stacking several advances.
            activity.handler.removeMessages(0);
            activity.handler.sendEmptyMessageDelayed(0, 1500L);
            if (activity.lifeAccountView != null) {
                activity.lifeAccountView.setAlpha(0.0f);
            }
        }
        // State 0 is the pager's idle state and page 2 is the last page. State 2, checked below,
        // is the settling state after a fling.
        if (activity.viewPager.getCurrentItem() == 2 && state == 0) {
            if (activity.checkModeOnLastPage) {
                NavActivity2.checkMode();
            } else if (activity.exploreButton != null && activity.exploreButton.getVisibility() != 0) {
                activity.exploreButton.setVisibility(View.VISIBLE);
                activity.finishing = false;
                activity.exploreButton.startAnimation(activity.bottomOkAnimation);
            }
            NavActivity2.updateIndicator(activity);
        } else if (activity.viewPager.getCurrentItem() != 2 && state == 2 && !activity.checkModeOnLastPage) {
            NavActivity2.leaveLastPage();
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Slide the button out while scrolling away from the last page
        if (!activity.finishing && position != 2 && activity.exploreButton != null
                && activity.exploreButton.getVisibility() == 0) {
            // The exit animation is looked up by name only once and cached on the activity, and
            // its listener is attached at that time.
            if (activity.slideAnimation == null) {
                int animResId = activity.getResources().getIdentifier("bottom_ok_out", "anim", activity.getPackageName());
                activity.slideAnimation = AnimationUtils.loadAnimation(activity.exploreButton.getContext(), animResId);
                activity.slideAnimation.setAnimationListener(new PageAnimationListener(this));
            }
            activity.exploreButton.startAnimation(activity.slideAnimation);
        }
    }

    @Override
    public final void onPageSelected(int position) {
    }
}
