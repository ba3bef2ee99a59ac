package ext

import android.view.View

/** Visibility of guide overlays and the views around them. */
object GuideOverlayHelper {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun visible(view: View) = show(view)

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun gone(view: View) = hide(view)

    fun hideView(view: View) = hide(view)

    /** Redraws the view, e.g. when its screen comes back. */
    fun refresh(view: View) = view.invalidate()

    /** Binds the view's clicks to the page. */
    fun attach(view: View, listener: View.OnClickListener) = view.setOnClickListener(listener)
}
