/*
 * FragmentActivity counterpart of BaseActivity. Both setContentView overloads call super first,
 * then let PaddingHelper add insets padding on newer targets and otherwise tint the status bar
 * with the default title colour.
 */
package com.galtenor.kxqp.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import contract.BaseContract

open class BaseFragmentActivity : FragmentActivity(), BaseContract, View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {

    }

    /**
     * Order matters here: the content container is looked up only after super has placed the
     * layout.
     */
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
}
