/*
 * Wraps common Android resource lookups in static helpers for colors, drawables, strings,
 * formatted strings and layout inflation. ClonedAppUtils and ProgressDialogManager inflate their
 * dialog layouts through inflateLayout.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.galtenor.kxqp.util.AppIconLoader;

public class ResourceUtils extends AppIconLoader {

    @ColorInt
    public static int getColorValue(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Color.parseColor accepts '#RRGGBB', '#AARRGGBB' or a known color name and throws
     * IllegalArgumentException otherwise.
     */
    @ColorInt
    public static int parseColorString(String colorString) {
        return Color.parseColor(colorString);
    }

    /**
     * Uses the single-argument Resources.getDrawable, which applies no theme.
     */
    public static Drawable getDrawableById(Context context, @DrawableRes int id) {
        return context.getResources().getDrawable(id);
    }

    public static String getStringFormatted(Context context, @StringRes int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * Inflates with no parent, so the root view's layout_ attributes are not applied; callers here
     * size the dialog window instead.
     */
    public static View inflateLayout(Context context, @LayoutRes int id) {
        return LayoutInflater.from(context).inflate(id, null);
    }

    public static String getStringById(Context context, @StringRes int id) {
        return context.getString(id);
    }

    /**
     * The first id is the format string and the rest are resolved to strings as its arguments;
     * e.g. ids {fmt, a, b} give getString(fmt, text of a, text of b). With one id or none it
     * returns '' rather than the lone string.
     */
    public static String getStringsJoined(Context context, @StringRes int... ids) {
        if (ids.length > 1) {
            String[] resIds = new String[ids.length - 1];
            for (int i1 = 0; i1 != resIds.length; i1++) {
                resIds[i1] = getStringById(context, ids[i1 + 1]);
            }
            return context.getString(ids[0], (Object[]) resIds);
        }
        return "";
    }

}
