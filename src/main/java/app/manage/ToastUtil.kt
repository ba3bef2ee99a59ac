package app.manage

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.galtenor.kxqp.util.ThreadUtil

/** Short toasts, shown on the main thread. */
object ToastUtil {
    @JvmStatic
    fun show(context: Context, text: CharSequence?) {
        val app = context.applicationContext
        ThreadUtil.runOnMainThread { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }

    @JvmStatic fun show(context: Context, @StringRes id: Int) = show(context, context.getString(id))
    @JvmStatic fun showText(context: Context, text: CharSequence?) = show(context, text)
    @JvmStatic fun showToast(context: Context, text: CharSequence?) = show(context, text)
    @JvmStatic fun showToast(context: Context, @StringRes id: Int) = show(context, id)
    @JvmStatic fun showToastById(context: Context, @StringRes id: Int) = show(context, id)
}
