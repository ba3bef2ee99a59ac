package ad.reward

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the activity that is in front, so reports can name the screen a user left. */
object ActivityTracker {

    class ActivityInfo2(val activityName: String, val resumedAt: Long)

    @Volatile
    private var current: ActivityInfo2? = null

    fun getCurrentActivityInfo(): ActivityInfo2? = current

    fun registerLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                current = ActivityInfo2(activity.javaClass.name, System.currentTimeMillis())
            }
            override fun onActivityDestroyed(activity: Activity) {
                if (current?.activityName == activity.javaClass.name) current = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
