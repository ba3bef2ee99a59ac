package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dialog, activity-state, intent, path and date helpers. */
object DialogUtil {
    private var lastClickTime = 0L
    private var lastShown = WeakReference<Dialog>(null)

    @JvmStatic
    fun show(dialog: Dialog?) {
        dialog ?: return
        val activity = activityOf(dialog.context)
        if (activity != null && isActivityInvalid(activity)) return
        if (!dialog.isShowing) dialog.show()
        lastShown = WeakReference(dialog)
    }

    @JvmStatic
    fun dismiss(dialog: Dialog?) {
        if (dialog == null || !dialog.isShowing) return
        val activity = activityOf(dialog.context)
        if (activity != null && activity.isDestroyed) return
        runCatching { dialog.dismiss() }
    }

    @JvmStatic fun showDialog(dialog: Dialog?) = show(dialog)
    @JvmStatic fun showSafely(dialog: Dialog?) = show(dialog)
    @JvmStatic fun dismissDialog(dialog: Dialog?) = dismiss(dialog)
    @JvmStatic fun dismissSafely(dialog: Dialog?) = dismiss(dialog)

    /** Dismisses a showing dialog, shows one that is not. */
    @JvmStatic
    fun toggle(dialog: Dialog) = if (dialog.isShowing) dismiss(dialog) else show(dialog)

    /** Transparent window background, full width. */
    @JvmStatic
    fun setupWindow(dialog: Dialog) {
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    @JvmStatic fun setup(dialog: Dialog) = setupWindow(dialog)
    @JvmStatic fun setupDialog(dialog: Dialog) = setupWindow(dialog)
    @JvmStatic fun prepare(dialog: Dialog) = setupWindow(dialog)
    @JvmStatic fun applyDialogStyle(dialog: Dialog) = setupWindow(dialog)

    /** Whether the dialog last shown here is still showing over [activity]. */
    @JvmStatic
    fun isDialogShowing(activity: Activity?): Boolean {
        val dialog = lastShown.get() ?: return false
        return dialog.isShowing && activityOf(dialog.context) == activity
    }

    private fun activityOf(context: Context?): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { activityOf(it) }

    @JvmStatic
    fun isActivityInvalid(activity: Activity?) = activity == null || activity.isFinishing || activity.isDestroyed

    /** False for an activity (or a context wrapping one) that is finishing or destroyed. */
    @JvmStatic
    fun isActivityAlive(context: Context?) = context != null && activityOf(context).let { it == null || !isActivityInvalid(it) }

    @JvmStatic
    fun isInvalidContext(context: Context?) = !isActivityAlive(context)

    /** Ads load through the API while the activity is alive. */
    @JvmStatic
    fun isApiMode(activity: Activity?) = !isActivityInvalid(activity)

    /** The crash handler re-installs itself when another handler replaces it. */
    @JvmStatic
    fun isHandlerWatchEnabled() = true

    /** True when called again within [intervalMs] of the last call that returned false. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun isFastClick(intervalMs: Int = 500): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) return true
        lastClickTime = now
        return false
    }

    @JvmStatic
    fun isRtl() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun canResolve(context: Context, intent: Intent) = intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun isIntentAvailable(context: Context, intent: Intent) = canResolve(context, intent)

    /** The first intent that some activity can handle. */
    @JvmStatic
    fun findAvailableIntent(context: Context, intents: List<() -> Intent>): Intent? =
        intents.asSequence().map { it() }.firstOrNull { canResolve(context, it) }

    /** The app's data directory, e.g. /data/user/0/<package>. */
    @JvmStatic
    fun getDataDirPath(context: Context): String = context.applicationInfo.dataDir

    @JvmStatic
    fun getBasePath(context: Context) = getDataDirPath(context)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getStorageRoot(context: Context): String = Environment.getExternalStorageDirectory().path

    /** Text size (sp) for a language: ("es" to 11f) sets 11sp when the current language is Spanish. */
    @JvmStatic
    fun applyTextStyle(textView: TextView, vararg sizes: Pair<String, Float>) {
        val size = sizes.firstOrNull { it.first == Locale.getDefault().language } ?: return
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.second)
    }

    /** [time] plus [days] days. */
    @JvmStatic
    fun getDateAfterDays(time: Long, days: Int): Date = Calendar.getInstance().run {
        timeInMillis = time
        add(Calendar.DAY_OF_YEAR, days)
        this.time
    }

    /** Midnight starting the day of [time] plus [days] days. */
    @JvmStatic
    fun getDayStart(time: Long, days: Int): Date = Calendar.getInstance().run {
        this.time = getDateAfterDays(time, days)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        this.time
    }
}

fun Dialog?.showSafely() = DialogUtil.showSafely(this)

fun Dialog?.dismissSafely() = DialogUtil.dismissSafely(this)

fun Dialog.initWindow() = DialogUtil.setupWindow(this)

fun Context.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(this).inflate(layout, null)

fun isFastClick() = DialogUtil.isFastClick()

fun TextView.setLanguageTextSize(vararg sizes: Pair<String, Float>) = DialogUtil.applyTextStyle(this, *sizes)

/** The string [format] with each of [args] (string ids) filled in. */
fun getString(context: Context, @StringRes format: Int, @StringRes vararg args: Int): String =
    context.getString(format, *args.map { context.getString(it) }.toTypedArray())
