/*
 * Image view that, before each draw, swaps a drawable whose bitmap has been recycled for the
 * default icon. It also catches and prints any exception thrown by the normal draw, so a drawing
 * failure does not propagate.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.IconLoader;

public class RecycleImageView extends AppCompatImageView {

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so fall back to the default icon
        if (IconLoader.isRecycledBitmap(getDrawable())) {

            // Because the swap happens before super.onDraw, that same draw pass renders the
            // default icon.
            setImageResource(R.drawable.default_icon);

        }

        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
