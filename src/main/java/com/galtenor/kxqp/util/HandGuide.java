/*
 * Shows a looping hand-tap animation in an overlay window that cannot receive touches. show()
 * records the target and gear positions, then scrolls the given scroll view. The overlay is added
 * only when the scroll's finish callback reports true, and it starts at the target point. Each
 * time the frame animation ends while showing, the hand moves between target and gear, using state
 * to track which one and subtracting scrollOffset from y. release() stops the animation, detaches
 * the overlay and resets state. The instance is shared, so state and scrollOffset carry over
 * between calls.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtenor.kxqp.top.R;
import com.brabezo.home.grid.AnimScrollView;

import app.analytics.AppEditState;

import app.shortcut.FrameAnimationRunner;

public class HandGuide {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HandGuide instance;
    private boolean showing;

    private HandGuide() {

    }

    public static HandGuide getInstance() {

        if (instance == null) {

            synchronized (HandGuide.class) {

                if (instance == null) {

                    instance = new HandGuide();
                }
            }
        }

        return instance;
    }

    AnimScrollView scrollView;
    FrameAnimationRunner animation;
    ImageView overlayView;
    WindowManager overlayWindowManager;
    /**
     * 1 means the hand is at the target point, so the next animation end moves it to the gear
     * point. 3 means the reverse.
     */
    int state = 1;
    /**
     * How far the scroll view moved during the scroll started by show(). Screen positions were
     * measured before that scroll.
     */
    int scrollOffset;
    boolean noTarget = false;

    private void startAnimation(AnimScrollView scrollView, int origScrollY,
                                WindowManager.LayoutParams params, int endX, int endY,
                                WindowManager windowManager, ImageView handView, boolean added) {
        // Skipped when the scroll callback reports false, or when release() has already cleared
        // the animation.
        if (added && null != animation) {
            // For example, if the target was at screen y 800 and the view scrolled by 300, the
            // hand is placed at y 500.
            scrollOffset = scrollView.getScrollY() - origScrollY;

            params.x = endX;
            params.y = endY - scrollOffset;
            windowManager.addView(handView, params);
            animation.start();
        }
    }

    /**
     * setShowing(false) comes first, so an animation end still pending takes the hide branch
     * instead of moving the hand.
     */
    public void release() {
        setShowing(false);

        if (null != animation) {
            animation.stop();
            animation = null;
        }

        // removeView is called only while the view is attached to a window.
        if (null != overlayView && null != overlayView.getParent()) {
            overlayWindowManager.removeView(overlayView);
        }
        overlayView = null;
        overlayWindowManager = null;

        AppEditState.setAddAnim(false);
        AppEditState.setSelectAdd(false);

        scrollOffset = 0;
        state = 1;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(Context context, View targetView, View gearView, AnimScrollView scrollView) {
        //目前暂时没有游戏
        noTarget = false;
        // With no target nothing is shown. state is left at 3 and the method returns before any
        // overlay is set up.
        if (targetView == null) {
            noTarget = true;
            state = 3;
            return;
        }
        setShowing(true);

        this.scrollView = scrollView;

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;

        final int x;
        final int y;

        final ImageView handView = new ImageView(context);
        overlayView = handView;
        overlayWindowManager = windowManager;
        int[] location = new int[2];
        if (!noTarget) {
            targetView.getLocationOnScreen(location);

            int viewWidth = targetView.getRight() - targetView.getLeft();
            int viewHeight = targetView.getBottom() - targetView.getTop();
            // The point one quarter into the view from its top-left corner. A 200x160 view at
            // (100, 800) gives (150, 840).
            x = location[0] + viewWidth / 4;
            y = location[1] + viewHeight / 4;
        } else {
            x = 0;
            y = 0;
        }

        gearView.getLocationOnScreen(location);
        int endX = location[0] + (gearView.getRight() - gearView.getLeft()) / 4;
        int endY = location[1] + (gearView.getBottom() - gearView.getTop()) / 4;

        // The overlay is square, twice the gear dimension on each side.
        int imageWidth = (int) context.getResources().getDimension(R.dimen.open_app_gear_size) * 2;

        params.height = params.width = imageWidth;

        // The overlay can be laid out over the whole screen and keeps the screen on. Not focusable
        // plus not touchable lets input reach the views underneath.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;//只有加上这个不能才能点击
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;
        // The runner is kept in the field so that release() can stop it.
        handView.setBackgroundDrawable(animation = new FrameAnimationRunner((AnimationDrawable)context.getResources().getDrawable(R.drawable.hand_click)){

            private void removeHandView(WindowManager windowManager, ImageView handView) {
                if (handView.getParent() != null) {
                    windowManager.removeView(handView);
                }
            }

            @Override
            public void onAnimationEnd() {
                if (isShowing()) {
                    if (state == 1) {
                        stop();
                        params.x = endX;
                        params.y = endY - scrollOffset;
                        windowManager.updateViewLayout(handView, params);
                        state = 3;
                        start();
                    } else if (state == 3) {
                        stop();
                        params.x = x;
                        params.y = y - scrollOffset;
                        windowManager.updateViewLayout(handView, params);
                        state = 1;
                        start();
                    }
                } else {
                    // Once showing is off, the hand is hidden at once and removed from the window
                    // 500 ms later, and only if it is still attached.
                    stop();
                    setShowing(false);
                    scrollOffset = 0;
                    state = 1;
                    handView.setVisibility(View.GONE);
                    handView.postDelayed(() -> removeHandView(windowManager, handView), 500);
                }
            }
        });
        // Captured before scrolling so the finish callback can compute how far the view moved.
        int origScrollY = scrollView.getScrollY();
        scrollView.setAnimationFinish(added -> startAnimation(scrollView, origScrollY, params, x, y, windowManager, handView, added));
        // Asks to scroll to twice the view's bottom coordinate. The hand appears only when this
        // scroll's finish callback fires.
        scrollView.animateScrollTo(0, scrollView.getBottom() * 2);
    }


    public void setShowing(boolean showing) {
        this.showing = showing;
    }
}
