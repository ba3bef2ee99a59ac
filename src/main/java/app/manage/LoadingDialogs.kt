package app.manage

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.ResourceUtils

/** The one loading dialog on screen: a spinner, a message and a close button. */
object LoadingDialogs {
    private var dialog: Dialog? = null

    fun getInstance() = this

    /** [onCancel] runs when the user closes it (the close button, or back when [cancelable]). */
    fun showLoading(context: Context, message: String, cancelable: Boolean, onCancel: () -> Unit = {}): Dialog {
        dismiss()
        val view = ResourceUtils.inflateLayout(context, R.layout.dialog_loading)
        view.findViewById<TextView>(R.id.tv_loading).text = message
        return Dialog(context, R.style.pop_custom_dialog_theme).also {
            it.setContentView(view)
            it.setCancelable(cancelable)
            it.setOnCancelListener { d -> if (dialog === d) dialog = null; onCancel() }
            view.findViewById<View>(R.id.iv_close).setOnClickListener { _ -> it.cancel() }
            dialog = it
            DialogUtil.show(it)
        }
    }

    fun dismiss() {
        DialogUtil.dismiss(dialog)
        dialog = null
    }
}
