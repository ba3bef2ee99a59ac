package com.brabezo.home.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that scrolls smoothly on request and reports when that scroll has settled. */
public class AnimScrollView extends ScrollView {
    /** How long a smooth scroll takes before the listener is told. */
    private static final long SCROLL_DURATION_MS = 250;

    public interface AnimationFinish {
        /** added: the view is still attached to its window. */
        void onFinish(boolean added);
    }

    private AnimationFinish animationFinish;

    public AnimScrollView(Context context) {
        super(context);
    }

    public AnimScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationFinish(AnimationFinish animationFinish) {
        this.animationFinish = animationFinish;
    }

    public void animateScrollTo(int x, int y) {
        smoothScrollTo(x, y);
        postDelayed(() -> {
            if (animationFinish != null) {
                animationFinish.onFinish(isAttachedToWindow());
            }
        }, SCROLL_DURATION_MS);
    }
}
