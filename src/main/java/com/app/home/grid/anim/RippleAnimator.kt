package com.app.home.grid.anim

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.ImageView

/** The launch dialog's ripple: the view grows and fades out, over and over, until [end]. */
class RippleAnimator(private val view: ImageView) {
    private val animator = ValueAnimator.ofFloat(0.6f, 1.4f).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            val v = it.animatedValue as Float
            view.scaleX = v
            view.scaleY = v
            view.alpha = 1.4f - v
        }
    }

    fun setListener(listener: Animator.AnimatorListener) = animator.addListener(listener)

    fun start() = animator.start()

    fun end() = animator.end()
}
