/*
 * A full-size layout holding an 80dp star button pinned to its bottom-end corner, whose offsets
 * are loaded from and saved to the "mc_config" preferences. A touch-down inside the button starts
 * a 300ms long-press timer. A quick release opens McRewardWebActivity. Holding without moving more
 * than 20px vibrates and switches to dragging. On release, the button snaps to a side edge, is
 * pulled back on screen vertically, and its margins are stored.
 */
package com.galtenor.kxqp.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.McRewardWebActivity
import com.galtenor.kxqp.util.DisplayUtil
import com.galtenor.kxqp.util.ImageLoader
import com.galtenor.kxqp.util.LogUtil
import prefs.SharedPrefsUtil as PrefsHelper
import kotlin.math.sqrt

class FloatWindow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    companion object {

    }
    private val ctx = context
    private val clickArea: View = DisplayUtil.inflate(context, R.layout.mc_float_window_click_area)
    private val hitRect = Rect()
    private val screenWidth = context.resources.displayMetrics.widthPixels
    private val screenHeight = context.resources.displayMetrics.heightPixels
    /**
     * This is the same object passed to addView, so changing its margins and calling requestLayout
     * moves the button.
     */
    private val clickParams: ConstraintLayout.LayoutParams
    /**
     * These are the last settled offsets. Drags are applied relative to them, and they change only
     * on release.
     */
    private var marginEnd: Int = 0
    private var marginBottom: Int = 0
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val longPressRunnable: Runnable
    private var downX = 0f
    private var downY = 0f
    // 1 long click
    private var dragState = 0

    init {
        ImageLoader.load(context, R.drawable.mc_star, 0, clickArea.findViewById<ImageView>(R.id.iv_mc_star))
        val dp80 = DisplayUtil.dp(80, context)
        clickParams = LayoutParams(dp80, dp80).apply {
            endToEnd = id
            bottomToBottom = id
        }
        // Stored margins are clamped to zero or more. When nothing is stored, the bottom margin
        // defaults to 160dp so the button starts above the bottom edge.
        marginEnd = PrefsHelper.getInt(context, "mc_config", "float_window_margin_end", 0)
        if (marginEnd < 0) {
            marginEnd = 0
        }
        marginBottom = PrefsHelper.getInt(context, "mc_config", "float_window_margin_bottom", DisplayUtil.dp(160, context))
        if (marginBottom < 0) {
            marginBottom = 0
        }
        clickParams.setMargins(clickParams.leftMargin, clickParams.topMargin, marginEnd, marginBottom)
        addView(clickArea, clickParams)
        setMotionEventSplittingEnabled(false)
        longPressRunnable = Runnable {
            run {
                onLongPress()
            }
        }
    }

    private fun onLongPress() {
        LogUtil.log("FloatingWindow", "long click: ")
        dragState = 1
        vibrate()
    }

    /**
     * Uses VibratorManager from Android 12 onward and the Vibrator service before that.
     * runCatching discards any exception, so a failed vibration never interrupts the long press.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(duration: Long = 100L) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(duration)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only touch-downs inside the button are claimed. The timer is cleared before
                // being posted, so an earlier pending long press cannot fire as well.
                if (isInClickArea(x, y)) {
                    downX = event.x
                    downY = event.y
                    longPressHandler.removeCallbacks(longPressRunnable)
                    longPressHandler.postDelayed(longPressRunnable, 300)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragState == 0) {
                    // Before the long press fires, moving more than 20px cancels it. For example,
                    // a move of (12, 16) gives a distance of exactly 20, which does not cancel.
                    val distance = sqrt(((x - downX) * (x - downX) + (y - downY) * (y - downY)).toDouble()).toFloat()
                    if (distance > 20f) {
                        longPressHandler.removeCallbacks(longPressRunnable)
                    }
                } else if (dragState == 1) {
                    // The drag offset is measured from the down point. A finger moved 50px left
                    // and 30px up gives margins of marginEnd+50 and marginBottom+30, so the button
                    // follows the finger.
                    clickParams.setMargins(clickParams.leftMargin, clickParams.topMargin, marginEnd + (downX - event.x).toInt(), marginBottom + (downY - event.y).toInt())
                    clickArea.requestLayout()
                }
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                longPressHandler.removeCallbacks(longPressRunnable)
                // A release without a long press counts as a tap only if it is an UP inside the
                // button; CANCEL never opens the page.
                if (dragState == 0) {
                    // click
                    if (event.action == MotionEvent.ACTION_UP && isInClickArea(x, y)) {
                        McRewardWebActivity.start(ctx, "https://rewards.example?portal=yuntu&l_slot=L_SLOT_ID&b_slot=B_SLOT_ID&s=S_ID")
                    }
                } else if (dragState == 1) {
                    // long click
                    dragState = 0
                    // Horizontally, if left+right is below screenWidth the centre is in the left
                    // half, so the end margin snaps the button to the left edge; otherwise 0 puts
                    // it on the right. Vertically, an overhang at the bottom resets the margin to
                    // 0, an overhang at the top moves the button to the top edge, and otherwise
                    // the dragged margin stays.
                    clickParams.setMargins(
                        clickParams.leftMargin,
                        clickParams.topMargin,
                        if (clickArea.left + clickArea.right < screenWidth) screenWidth - clickArea.width else 0,
                        if (clickArea.bottom > screenHeight) 0
                        else if (clickArea.top < 0) screenHeight - clickArea.height
                        else (clickArea.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
                    )
                    clickArea.requestLayout()
                    // Reads back the margins just set, making them the base for the next drag, and
                    // saves them so init restores this position.
                    marginEnd = (clickArea.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0
                    marginBottom = (clickArea.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
                    PrefsHelper.putInt(ctx, "mc_config", "float_window_margin_end", marginEnd)
                    PrefsHelper.putInt(ctx, "mc_config", "float_window_margin_bottom", marginBottom)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun isInClickArea(x: Float, y: Float): Boolean {
        clickArea.getHitRect(hitRect)
        return hitRect.contains(x.toInt(), y.toInt())
    }
}
