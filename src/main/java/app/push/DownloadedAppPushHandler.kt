package app.push

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.push.model.PushData
import com.galtenor.kxqp.util.AppLauncher

/** Starts an app the user already cloned (type 3, TYPE_START_APP): the push's click_pkg, for its uid, through the launch path. */
class DownloadedAppPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 3

    override fun execute(context: Context, data: PushData) {
        val pkg = data.getClickPkg()
        if (TextUtils.isEmpty(pkg)) return
        AppLauncher.autoStartApp(context, data.getUid(), pkg!!, "push")
    }
}
