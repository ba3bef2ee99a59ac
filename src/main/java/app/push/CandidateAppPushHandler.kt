package app.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.analytics.VersionManager
import com.galtenor.kxqp.push.model.PushData

/** Offers an app to clone (type 6, TYPE_ADD_AND_START): the push's click_pkg goes to the add flow (DownloadListReceiver), as the first start's picks do. */
class CandidateAppPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 6 && !TextUtils.isEmpty(data.getClickPkg())

    override fun execute(context: Context, data: PushData) {
        context.sendBroadcast(
            Intent("${context.packageName}.action.dlist").putExtra("type", VersionManager.typeObb)
                .putExtra("pkg", data.getClickPkg()).setPackage(context.packageName)
        )
    }
}
