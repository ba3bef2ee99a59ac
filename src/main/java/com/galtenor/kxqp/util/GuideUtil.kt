/*
 * Shows and hides a bubble hint over the home app grid that points at the first item of one
 * adapter type. showGuide finds where that item sits on screen and rewrites the constraints of the
 * rl_guide overlay. The text bubble ends up 27dp in from the nearer side, and the arrow lands over
 * the item's column. The overlay is then made visible, and a touch-down on it or a call to
 * hideGuide hides it again. The guideShowing flag is shared between these paths, so hideGuide acts
 * only after showGuide has set it.
 */
package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import com.brabezo.home.grid.AppGridAdapter
import ui.DensityUtil
import ext.GuideOverlayHelper
import prefs.SharedPrefsUtil

/**
 * 首页应用栏私密空间的气泡引导
 */
object GuideUtil {

    /**
     * Set only after showGuide makes the overlay visible, and cleared on touch-down or by
     * hideGuide, so hideGuide skips the view lookup when nothing is showing.
     */
    private var guideShowing = false

    @JvmStatic
    fun setGuideNeverPop(context: Context) {
        // VIP users return without touching the preference. For everyone else the never-pop flag
        // is written once, and the write is skipped when the flag is already true.
        if (VipUtils.isVip(context)) {
            return
        }
        val neverPop = SharedPrefsUtil.getBoolean(
            context,
            "sp_app_guide",
            "ain_private_guide_never_pop",
            false
        )
        if (!neverPop) {
            SharedPrefsUtil.putBoolean(
                context,
                "sp_app_guide",
                "ain_private_guide_never_pop",
                true
            )
        }
    }

    @JvmStatic
    fun needShowGuide(context: Context): Boolean {
        // Always returns false, whatever the context or the stored flags.
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun showGuide(activity: Activity?, gridview: RecyclerView, appAdapter: AppGridAdapter) {
        // Nothing is shown for an invalid activity, or when the adapter has no privacy button to
        // point at.
        if (DialogUtil.isActivityInvalid(activity)) {
            return
        }
        if (!appAdapter.showPrivacyButton) {
            return
        }
        val rlGuide = activity!!.findViewById<ConstraintLayout>(R.id.rl_guide)!!
        // An overlay that is already visible is left as it is, so repeated calls do not lay it out
        // again.
        if (rlGuide.visibility == View.VISIBLE) {
            return
        }
        val tvReason = rlGuide.findViewById<TextView>(R.id.tv_guide_content)
        tvReason.setText(R.string.private_guide_main_hint)
        val ivArrow = rlGuide.findViewById<ImageView>(R.id.iv_down_arrow)
        val startPosition = appAdapter.getTypeStartPosition(3)
        // findViewByPosition gives null when the item is not laid out, for example when it is
        // scrolled off screen. In that case the overlay stays hidden and guideShowing stays false.
        val childAt = gridview.layoutManager?.findViewByPosition(startPosition)
        if (childAt != null) {
            val location = IntArray(2)
            childAt.getLocationOnScreen(location)
            val startTop = location[1]
            // The item's screen Y minus the status bar height gives its offset inside the content
            // area. The arrow's top margin is that offset plus 20dp.
            val statusBarHeight = AppIconLoader.getStatusBarHeight(activity)

            //在屏幕的位置
            val screenTop = startTop - statusBarHeight
            val screenWidth = activity.resources.displayMetrics.widthPixels
            val constraintSet = ConstraintSet()
            constraintSet.clone(rlGuide)
            //最大宽度200
            constraintSet.constrainMaxWidth(
                tvReason.id,
                DensityUtil.dpToPx(200, activity)
            )
            constraintSet.setMargin(
                ivArrow.id,
                ConstraintSet.TOP,
                screenTop + DensityUtil.dpToPx(20, activity)
            )
            // The grid is treated as three columns. Position 7 gives column 1, and 1 < 1.5 counts
            // as the left half, so only column 2 takes the right-hand branch.
            val column = startPosition % 3
            //是否是左半边
            val isLeftPart = column < 3 / 2.0
            // Each column is two half-cells wide. With screenWidth 1080 a half-cell is 180px, so
            // column 1 gets (1*2+1)*180 = 540, its center, minus 5dp.
            if (isLeftPart) {
                //偏移量左边开始27dp
                constraintSet.setMargin(
                    tvReason.id,
                    ConstraintSet.START,
                    DensityUtil.dpToPx(27, activity)
                )
                //箭头位置为：第几个格子 * 2 + 1
                val arrowSart = (column * 2 + 1) * (screenWidth / 3 / 2)
                //箭头位置向左便宜5dp
                constraintSet.setMargin(
                    ivArrow.id, ConstraintSet.START,
                    arrowSart - DensityUtil.dpToPx(5, activity)
                )
            } else {
                //偏移量右边开始27dp
                constraintSet.clear(tvReason.id, ConstraintSet.START)
                // The text's START link is cleared and the text is re-anchored to the parent END,
                // so its 27dp margin is measured from the right edge.
                constraintSet.connect(
                    tvReason.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                constraintSet.setMargin(
                    tvReason.id,
                    ConstraintSet.END,
                    DensityUtil.dpToPx(27, activity)
                )
                //箭头位置为：(总的格子 - 第几个格子) * 2 - 1
                val arrowEnd =
                    ((3 - column) * 2 - 1) * (screenWidth / 3 / 2)
                // The arrow is anchored to the right edge the same way. For column 2 it sits
                // ((3-2)*2-1)*180 = 180px from the right on a 1080px screen, which is the center
                // of the last cell.
                constraintSet.clear(ivArrow.id, ConstraintSet.START)
                constraintSet.connect(
                    ivArrow.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                //箭头位置向右偏移5dp
                constraintSet.setMargin(
                    ivArrow.id,
                    ConstraintSet.END,
                    arrowEnd - DensityUtil.dpToPx(5, activity)
                )
            }
            // The constraints are applied before the view turns visible, so it appears already in
            // place.
            constraintSet.applyTo(rlGuide)
            rlGuide.setOnTouchListener { view, event ->
                onGuideTouch(view, event)
            }
            rlGuide.visibility = View.VISIBLE
            guideShowing = true
        }
    }

    /**
     * Hides the overlay on the first touch-down and returns false, so the event is not consumed
     * here.
     */
    private fun onGuideTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            view.visibility = View.GONE
            guideShowing = false
        }
        return false
    }

    @JvmStatic
    fun hideGuide(activity: Activity?) {
        if (activity == null || !DialogUtil.isActivityAlive(activity)) {
            return
        }
        // Non-VIP users return here, so for them the overlay is hidden only by touching it.
        if (!VipUtils.isVip(activity)) {
            return
        }
        if (guideShowing) {
            val rlGuide = activity.findViewById<View>(R.id.rl_guide)
            GuideOverlayHelper.hideView(rlGuide)
            guideShowing = false
        }
    }
}
