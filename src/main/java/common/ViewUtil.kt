package common

import android.view.View

/** Shows a hidden view, hides a shown one. */
object ViewUtil {
    fun changeVisibility(view: View) {
        view.visibility = if (view.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}
