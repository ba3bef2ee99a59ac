/*
 * Looks up this package's resources by string name through Resources.getIdentifier and returns
 * pixel sizes, views, bitmaps, ids and animations. It also holds two typefaces and two flags as
 * static state. Only inflateLayout and loadAnimation check for an unknown name (identifier 0) and
 * return null. getResId returns the 0 itself, and getDimenSize and getDrawableBitmap pass it on to
 * the resource lookup, which throws Resources.NotFoundException.
 */
package com.galtenor.kxqp.swipe.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public final class ResourceHelper {
    /**
     * When true, getDimenSize logs each name it looks up and the resulting pixel size under the
     * tag ConvertData.
     */
    public static boolean debugEnabled = false;
    public static boolean loggingEnabled = false;
    private static Typeface primaryTypeface;
    private static Typeface secondaryTypeface;

    public static int getDimenSize(Context context, String dimensionId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int dimenResId = resources.getIdentifier(dimensionId, "dimen", packageName);
        // getDimensionPixelSize converts the dimension to whole pixels for the current display
        // density.
        int size = context.getResources().getDimensionPixelSize(dimenResId);
        if (debugEnabled) {
            Log.v("ConvertData", dimensionId + " size:" + size);
        }
        return size;
    }

    public static Typeface getPrimaryTypeface() {
        return primaryTypeface;
    }

    public static Typeface getSecondaryTypeface() {
        return secondaryTypeface;
    }

    public static View inflateLayout(Context context, String layoutId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int layoutResId = resources.getIdentifier(layoutId, "layout", packageName);
        // The view is inflated without a parent, so the layout parameters of the root element are
        // not applied to any container.
        return layoutResId != 0 ? LayoutInflater.from(context).inflate(layoutResId, null) : null;
    }

    public static int getResId(Context context, String id) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int resId = resources.getIdentifier(id, "id", packageName);
        return resId;
    }

    public static Bitmap getDrawableBitmap(Context context, String id) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int resId = resources.getIdentifier(id, "drawable", packageName);
        // The cast requires the named drawable to be a bitmap. Other drawable types, such as
        // shapes or vectors, raise ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(resId);
        return drawable.getBitmap();
    }

    public static Animation loadAnimation(Context context, String animationId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int animResId = resources.getIdentifier(animationId, "anim", packageName);
        // An unknown animation name gives null rather than an exception.
        return animResId == 0 ? null : AnimationUtils.loadAnimation(context, animResId);
    }
}
