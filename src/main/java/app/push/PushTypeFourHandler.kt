package app.push

import android.content.Context
import android.content.Intent
import com.galtenor.kxqp.push.model.PushData

/** The home screen (type 4, TYPE_MAIN). */
class PushTypeFourHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 4

    override fun execute(context: Context, data: PushData) {
        context.startActivity(Intent().setClassName(context, "com.brabezo.home.grid.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
