package app.push

import android.content.Context
import android.content.Intent
import com.galtenor.kxqp.push.model.PushData

/** The VIP offer dialogs (type 2, TYPE_VIP_DIALOG; type 7, TYPE_DISCOUNT_VIP_DIALOG) lead to the pay page. */
class DialogPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 2 || data.getType() == 7

    override fun execute(context: Context, data: PushData) {
        context.startActivity(
            Intent().setClassName(context, "com.galtenor.kxqp.ui.NewPayActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
