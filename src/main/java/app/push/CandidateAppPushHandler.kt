package app.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.galtenor.kxqp.push.model.PushData

/** Offers an app to clone (type 6, TYPE_ADD_AND_START): the add screen opens. */
class CandidateAppPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 6 && !TextUtils.isEmpty(data.getClickPkg())

    override fun execute(context: Context, data: PushData) {
        context.startActivity(
            Intent().setClassName(context, "com.galtenor.kxqp.platforms.AddGameActivity")
                .putExtra("first_pkgs", data.getClickPkg()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
