package com.galtenor.kxqp.util

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** The add animations of the home grid: a new tile pops in, a recommended icon flies to its place. */
object IconDragHelper {
    private var enabled = false

    @JvmStatic
    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    /** The add ended; a failed add turns the add animation off until it is enabled again. */
    @JvmStatic
    fun onAnimationResult(success: Boolean) {
        if (!success) enabled = false
    }

    /** The new tile grows in; its dot and name show once it is in place. */
    @JvmStatic
    fun startAddAnimation(context: Context, itemView: View, hintDot: ImageView, nameView: TextView, frontView: ImageView, app: Any) {
        hintDot.visibility = View.GONE
        nameView.visibility = View.INVISIBLE
        itemView.scaleX = 0.3f
        itemView.scaleY = 0.3f
        itemView.animate().scaleX(1f).scaleY(1f).setDuration(300).withEndAction {
            hintDot.visibility = View.VISIBLE
            nameView.visibility = View.VISIBLE
            frontView.visibility = View.VISIBLE
        }.start()
    }

    /** Moves [from] onto [to], puts it back and then calls [onEnd]. */
    @JvmStatic
    fun flyIcon(context: Context, from: View, to: View, app: Any, onEnd: () -> Unit) {
        val start = IntArray(2).also { from.getLocationInWindow(it) }
        val end = IntArray(2).also { to.getLocationInWindow(it) }
        from.animate().translationX((end[0] - start[0]).toFloat()).translationY((end[1] - start[1]).toFloat())
            .setDuration(400).withEndAction {
                from.translationX = 0f
                from.translationY = 0f
                onEnd()
            }.start()
    }
}
