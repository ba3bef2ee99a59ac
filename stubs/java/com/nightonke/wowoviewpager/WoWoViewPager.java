// Stand-in for the WoWoViewPager animation library (com.nightonke:wowoviewpager), which no
// registry serves. Only the members NavActivity2 calls: pages page for real and each view animation
// follows the pager's scroll.
package com.nightonke.wowoviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A ViewPager that plays its view animations as it scrolls. */
public class WoWoViewPager extends ViewPager {
    private final List<ViewAnimation> animations = new ArrayList<>();

    public WoWoViewPager(Context context) {
        this(context, null);
    }

    public WoWoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (ViewAnimation animation : animations) {
                    animation.play(position, positionOffset);
                }
            }
        });
    }

    public void addAnimation(ViewAnimation animation) {
        animations.add(animation);
    }

    /** Page changes scroll for [duration] ms. */
    public void setScrollDuration(final int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            field.set(this, new Scroller(getContext(), (Interpolator) interpolatorField.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
