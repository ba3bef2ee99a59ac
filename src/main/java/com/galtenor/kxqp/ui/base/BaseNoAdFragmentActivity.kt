/*
 * FragmentActivity base without BaseContract whose setContentView overloads apply PaddingHelper's
 * insets padding and default status bar colour. It also has a variant that applies a status bar
 * colour chosen by the caller.
 */
package com.galtenor.kxqp.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity

open class BaseNoAdFragmentActivity : FragmentActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {

    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        val helper = BasePaddingActivity.PaddingHelper
        helper.applyPaddingIfNeeded(this)
        helper.setStatusBarColor(this)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        val helper = BasePaddingActivity.PaddingHelper
        helper.applyPaddingIfNeeded(this)
        helper.setStatusBarColor(this)
    }

    /**
     * This calls super.setContentView directly so the overridden version does not first paint the
     * default colour. The given colour is then applied only when needsPadding is false, because
     * setStatusBarColor skips it otherwise.
     */
    fun setContentViewWithStatusColor(@LayoutRes layoutRes: Int, @ColorInt colorInt: Int){
        super.setContentView(layoutRes)
        val helper = BasePaddingActivity.PaddingHelper
        helper.applyPaddingIfNeeded(this)
        helper.setStatusBarColor(this, colorInt)
    }
}
