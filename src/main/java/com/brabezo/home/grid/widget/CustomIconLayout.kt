package com.brabezo.home.grid.widget

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.IconLoader
import ui.DensityUtil

/**
 * The row of built-in icons (IconLoader.customPackages) in the customize dialogs: a tap picks one
 * (tapping it again drops the choice); [selectedIconPath] is the picked icon's name, null for none.
 */
class CustomIconLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var dialog: Dialog? = null
    private var selected: String? = null

    init {
        orientation = HORIZONTAL
        val size = DensityUtil.dpToPx(context, 48f)
        for (name in IconLoader.customPackages) {
            addView(ImageView(context).apply {
                tag = name
                contentDescription = name
                setImageResource(R.drawable.custom_icon_placeholder)
                alpha = 0.5f
                setOnClickListener { select(name) }
            }, LayoutParams(size, size).apply { marginEnd = size / 4 })
        }
    }

    private fun select(name: String) {
        selected = if (selected == name) null else name
        for (i in 0 until childCount) getChildAt(i).alpha = if (getChildAt(i).tag == selected) 1f else 0.5f
    }

    /** The dialog this row sits in. */
    fun setDialog(dialog: Dialog) {
        this.dialog = dialog
    }

    fun selectedIconPath(): String? = selected
}
