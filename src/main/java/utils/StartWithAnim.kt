package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.AnimRes
import compat.ActivityTransition

/** Starts [intent]; from an Activity the change runs the given enter/exit animations. */
fun startWithAnim(context: Context, intent: Intent, @AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
    context.startActivity(intent)
    if (context is Activity) {
        ActivityTransition.overridePendingTransition(context, enterAnim, exitAnim)
    }
}
