/*
 * Draws one stroked arc whose length follows sweepAngle, on two circles of equal radius placed
 * left and right of the view centre. Up to maxSweep the arc runs counterclockwise on the left
 * circle only; beyond it the left circle is drawn to 299 degrees and the rest continues clockwise
 * on the right circle. Paint and radius are fixed in the constructor.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galtenor.kxqp.util.DisplayUtil;

/**
 * @desp 图标动画UI
 */
public class IconAnimView extends View {

    private final float outerSize = 31.33f;//外半径(dp)
    private final float strokeWidthDp = 13.33f;//描边宽度(dp)
    private final float maxSweep = 298f;//最大旋转度数
    private final float fullSweep = 288f;
    private final float radius;
    private final Paint paint;
    private float sweepAngle;

    public IconAnimView(Context context) {
        this(context, null);
    }

    public IconAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setColor(DisplayUtil.parseColor("#ffd6c9fb"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = DisplayUtil.dpToPx(context,strokeWidthDp);
        paint.setStrokeWidth(strokeWidth);
        // Radius of the stroke's centre line: 31.33 dp minus half of 13.33 dp is about 24.67 dp,
        // so the stroke's outer edge lies at 31.33 dp.
        radius = DisplayUtil.dpToPx(context,outerSize) - strokeWidth / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Centres sit one radius either side of the middle, so the two circles touch at the view
        // centre.
        Point rightCenter = new Point((int) (width / 2 + radius), height / 2);
        Point leftCenter = new Point((int) (width / 2 - radius), height / 2);

        //画左边的部分
        RectF firstRect = new RectF(leftCenter.x - radius, leftCenter.y - radius,
                leftCenter.x + radius, leftCenter.y + radius);
        //开始角度默认定下来
        float startAngle = -62.0f;
        float firstDiff = sweepAngle;
        if (firstDiff <= maxSweep) {//未超过最大角度时只画左边的圆弧
            // Canvas angles run clockwise from three o'clock, so the negative sweep grows
            // counterclockwise from -62 degrees.
            canvas.drawArc(firstRect, startAngle, -firstDiff, false, paint);
        } else {//超过最大角度时左边画满，剩余部分画在右边的圆上
            RectF secondRect = new RectF(rightCenter.x - radius, rightCenter.y - radius,
                    rightCenter.x + radius, rightCenter.y + radius);
            // 288 + 11 = 299 degrees, one past maxSweep; the right arc adds 1 as well so the two
            // pieces overlap where the circles meet. E.g. sweepAngle 400 draws 299 degrees on the
            // left and 103 degrees on the right from 179 degrees.
            canvas.drawArc(firstRect, startAngle, -(fullSweep + 11f) , false, paint);
            canvas.drawArc(secondRect, 179, sweepAngle - maxSweep + 1, false, paint);
        }
    }


}
