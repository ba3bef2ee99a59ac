package app.push

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.push.model.PushData
import com.galtenor.kxqp.util.PayDialogUtil

/**
 * The VIP offer dialogs (type 2, TYPE_VIP_DIALOG; type 7, TYPE_DISCOUNT_VIP_DIALOG): the home screen
 * opens and the pay dialog of that type shows over it once it is in front.
 */
class DialogPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 2 || data.getType() == 7

    override fun execute(context: Context, data: PushData) {
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity !is MainActivity) return
                app.unregisterActivityLifecycleCallbacks(this)
                PayDialogUtil.showPayDialogOfType(activity, data.getType())
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        context.startActivity(MainActivity.createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
