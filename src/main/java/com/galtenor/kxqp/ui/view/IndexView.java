/*
 * Renders a vertical strip of index labels and turns touches on it into label choices. onMeasure
 * splits the view height into equal slots, one per entry in the label array; onDraw writes each
 * label centered in its slot. dispatchTouchEvent maps the touch y to a slot index and reports that
 * label and index to the listener. A down event always reports, a move reports only when the slot
 * changes, and an up event clears the choice and calls onTouchUp. Touch mapping relies on
 * itemHeight, which is only set once onMeasure has run.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class IndexView extends View {

    /**
     * Receives the label under the finger with its index in the label array, and a separate call
     * when the finger lifts.
     */
    public interface LetterListener {
        void onLetterChosen(String letter, int position);

        void onTouchUp();
    }

    private int width;
    private int height;
    /**
     * Height of one slot, from integer division: a 560 px tall view with 28 labels gives 20 px
     * slots.
     */
    private int itemHeight;
    /**
     * Labels from top to bottom; an entry's array index is the position passed to the listener.
     */
    private String[] indexs = {"Hot", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private String chosenLetter;
    private int textColor = Color.parseColor("#000000");
    /**
     * In dp; it is converted to pixels on every draw.
     */
    private int textSize = 12;
    private LetterListener listener;

    public IndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawLetters(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < indexs.length; i++) {
            paint.setColor(textColor);
            paint.setTextSize(dpToPx(textSize));
            float xPos = width / 2;
            // Baseline sits at the bottom of slot i, raised by half the space the text leaves
            // free. With itemHeight 20 and text size 14 px, slot 0 gets baseline 20 - 3 = 17.
            float yPos = (i + 1) * itemHeight - (itemHeight - paint.getTextSize()) / 2.0F;

            canvas.drawText(indexs[i], 0, indexs[i].length(), xPos, yPos, paint);
        }
    }

    /**
     * The cast truncates any fractional pixels.
     */
    protected int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Handles every event itself and always returns true, so this view consumes all touches that
     * reach it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int position;
        float y = event.getY();
        // A touch above the top edge is treated as the first slot.
        if (y < 0) {
            y = 0;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For example, y = 45 with 20 px slots gives slot 2, which is "B" in the default
                // labels.
                position = (int) (y / itemHeight);
                // A touch below the last slot is clamped to the last entry, provided the array is
                // non-empty.
                if (indexs.length > 0 && position >= indexs.length) {
                    position = indexs.length - 1;
                }
                chosenLetter = indexs[position];

                if (listener != null) {
                    listener.onLetterChosen(chosenLetter, position);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                position = (int) (y / itemHeight);
                if (indexs.length > 0 && position >= indexs.length) {
                    position = indexs.length - 1;
                }
                String letter = indexs[position];
                // The listener hears only when the finger enters a new slot, not on every move
                // inside the same slot.
                if (!letter.equals(chosenLetter)) {
                    chosenLetter = letter;
                    if (listener != null) {
                        listener.onLetterChosen(indexs[position], position);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // After this reset, the next down event reports again, and any move reports
                // because no label equals the empty string.
                chosenLetter = "";
                invalidate();
                if (listener != null) {
                    listener.onTouchUp();
                }
            // ACTION_UP falls through to here, which does nothing more.
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLetters(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width is only used to center text horizontally.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // This is computed from the label count at measure time. setIndexs does not request a new
        // layout, so slot heights keep the old count until the next measure.
        itemHeight = height / indexs.length;
    }

    /**
     * Only assigns the field, which changes what the next move event compares against. No redraw
     * is requested.
     */
    public void setChosenLetter(String chosenLetter) {
        this.chosenLetter = chosenLetter;
    }

    public void setIndexs(String[] indexs) {
        this.indexs = indexs;
    }

    public void setListener(LetterListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on the next draw, because this setter does not invalidate.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
