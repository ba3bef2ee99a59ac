package app.manage

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A small "working…" dialog: a spinner and a message. */
class LoadingDialogs private constructor() {
    fun showLoadingDialog(activity: Activity, message: String, cancelable: Boolean, onCancel: () -> Unit): Dialog =
        Dialog(activity).apply {
            setContentView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(48, 48, 48, 48)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply { text = message; setPadding(32, 0, 0, 0) })
            })
            setCancelable(cancelable)
            setOnCancelListener { onCancel() }
            show()
        }

    companion object {
        private val instance = LoadingDialogs()

        @JvmStatic
        fun getInstance() = instance
    }
}
