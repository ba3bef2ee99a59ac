package app.push

import android.content.Context
import android.content.Intent
import com.galtenor.kxqp.push.model.PushData

/** The pay page (type 1, TYPE_VIP). */
class PayPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 1

    override fun execute(context: Context, data: PushData) {
        context.startActivity(Intent().setClassName(context, "com.galtenor.kxqp.ui.NewPayActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
