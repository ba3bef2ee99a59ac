/*
 * Text view that paints its glyphs with a linear gradient from startColor to endColor along a
 * direction given in degrees. The colours and angle come from XML attributes and fall back to the
 * hard-coded defaults. onSizeChanged builds the shader for the current size, and onDraw puts it on
 * the paint before each text draw, so there is no gradient until the view first has a non-zero
 * size.
 */
package com.galtenor.kxqp.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ResourceUtils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class GradientTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var gradientShader: LinearGradient? = null

    private var startColor = ResourceUtils.parseColorString("#F1C879")
    private var endColor = ResourceUtils.parseColorString("#C47C20")
    private var angle = 270f


    init {
        // 从XML中获取属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView)

        startColor = typedArray.getColor(R.styleable.GradientTextView_gradientStartColor, startColor)
        endColor = typedArray.getColor(R.styleable.GradientTextView_gradientEndColor, endColor)
        angle = typedArray.getFloat(R.styleable.GradientTextView_gradientAngle, angle)

        typedArray.recycle()
    }

    private fun createGradient(width: Int, height: Int): LinearGradient {
        // 计算中心点
        val centerX = width / 2f
        val centerY = height / 2f

        // 角度转换
        val rad = Math.toRadians((360 - angle).toDouble())

        // 安全计算方向向量
        val cosVal = cos(rad)
        val sinVal = sin(rad)
        val epsilon = 1e-6 // 防止除零

        // 计算X方向距离
        val dx = if (abs(cosVal) < epsilon) Double.MAX_VALUE else (width / 2.0) / abs(cosVal)

        // 计算Y方向距离
        val dy = if (abs(sinVal) < epsilon) Double.MAX_VALUE else (height / 2.0) / abs(sinVal)

        // 取最小值确保不越界
        val distance = min(dx, dy)

        // 计算最终坐标
        val x0 = centerX - (distance * cosVal).toFloat()
        val y0 = centerY - (distance * sinVal).toFloat()
        val x1 = centerX + (distance * cosVal).toFloat()
        val y1 = centerY + (distance * sinVal).toFloat()

        return LinearGradient(
            x0, y0,
            x1, y1,
            startColor, endColor,
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        paint.shader = gradientShader
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w >0 && h > 0) {
            gradientShader = createGradient(w, h)
        }
    }
}
