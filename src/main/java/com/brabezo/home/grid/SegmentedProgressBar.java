/*
 * Progress bar that draws a three-colour horizontal track. A system segment runs up to a point set
 * by setMyMemory, an app segment runs from there to the current progress, and a remaining segment
 * runs to the end. onMeasure computes trackWidth, which onDraw scales progress and memory against,
 * so drawing relies on a measure pass having run first.
 */
package com.brabezo.home.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.ResourceUtils;

public class SegmentedProgressBar extends ProgressBar {
    protected Paint paint = new Paint();

    protected int strokeWidth = dpToPx(15);

    /**
     * 矩形圆角角度
     */
    protected float cornerRadius = dpToPx(9);
    /**
     * 竖线偏移量
     */
    protected float segmentOffset = dpToPx(18);

    /**
     * 条形进度条图片高度
     */
    protected int barHeight = dpToPx(15);

    protected int trackWidth;

    private Context context;
    private Resources resources;
    private String packageName;
    private RectF rect;
    /**
     * 当前APP占用的内存值
     * */
    private int memoryValue;
    /**
     *绘制系统内存部分颜色
     * */
    protected int colorOs;
    /**绘制当前APP内存部分颜色*/
    protected int colorMy;
    /**
     * 绘制最后剩余内存部分颜色
     * */
    protected int colorLast;

    private float progressEnd;

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
        colorOs = ResourceUtils.getColorValue(context,R.color.task_os_color);
        colorMy = ResourceUtils.getColorValue(context,R.color.task_my_color);
        colorLast = ResourceUtils.getColorValue(context,R.color.task_last_color);
        rect = new RectF();
        paint.setAntiAlias(true);
    }

    /**
     * EXACTLY keeps the given size. Otherwise the wanted height is the vertical padding plus the
     * larger of strokeWidth and barHeight, capped by the spec under AT_MOST; at density 2 with no
     * padding that is 30px.
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int height = getPaddingTop() + getPaddingBottom() + Math.max(strokeWidth, barHeight);
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(height, size);
            } else {
                size = height;
            }
        }
        return size;
    }

    protected int dpToPx(int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // progressEnd is the memory share of the track plus segmentOffset. Example: max 100,
        // memoryValue 40, trackWidth 300 and segmentOffset 18px give progressEnd 138. Progress 70
        // then gives cp 210, so the system colour fills 0 to 138 and the app colour runs from 138
        // to 210.
        progressEnd =memoryValue*1.0f/getMax()*trackWidth + segmentOffset;
        // Moves the origin to the left padding and centres a band barHeight tall vertically.
        canvas.translate(getPaddingLeft(), (getHeight() - barHeight) / 2);
        float ratio = getProgress() * 1.0f / getMax();
        int cp = (int) (trackWidth * ratio);
        if (cp > 0) {
            paint.setStrokeWidth(strokeWidth);
            // Below progressEnd the whole drawn part uses the system colour: a rounded rectangle
            // plus a line from cornerRadius whose flat end keeps the right edge square.
            if (cp < progressEnd) {
               paint.setColor(colorOs);
                rect.set(0, 0, cp, strokeWidth);
               canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
            if (cp > cornerRadius && cp <= progressEnd) {
               canvas.drawLine(cornerRadius, strokeWidth / 2, cp, strokeWidth / 2, paint);
            }
            if (cp > progressEnd) {
                /*系统内存部分画到progressEnd*/
                paint.setColor(colorOs);
                rect.set(0, 0, progressEnd, strokeWidth);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                canvas.drawLine(cornerRadius, strokeWidth / 2, progressEnd, strokeWidth / 2, paint);
                /*当前APP内存部分从progressEnd画到当前进度*/
                paint.setColor(colorMy);
                canvas.drawLine(progressEnd,strokeWidth / 2,cp,strokeWidth / 2,paint);

            }
        }

        // The remaining segment starts segmentOffset before cp, so its rounded left end slides
        // under the coloured part; in the example it runs from 192 to 300. With cp 0 only a
        // rounded rectangle across the whole track is drawn.
        float lastCp = cp - segmentOffset;
        paint.setColor(colorLast);
        paint.setStrokeWidth(barHeight);
        if (cp == 0) {
            rect.set(cp, 0, trackWidth, strokeWidth);
        } else {
            canvas.drawLine(lastCp, strokeWidth / 2, trackWidth - cornerRadius, strokeWidth / 2, paint);
            rect.set(lastCp, 0, trackWidth, strokeWidth);
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measureHeight(heightMeasureSpec));
        trackWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    }

    /**
     * Truncated to int and read on the next draw, in the same units as getMax(); nothing here
     * triggers a redraw.
     */
    public void setMyMemory(float progressValue) {
        this.memoryValue =(int) progressValue;
    }
}
