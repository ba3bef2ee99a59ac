/*
 * Decides whether to show a five-star rating dialog and, when it should, builds and shows it on
 * the main thread. All lasting state lives in the "grade_config" preferences.
 * shouldShowGradeDialog first checks the terminal "grade_end" flag. It then either asks
 * GradeDialogManager for a first-time path code, or re-shows the dialog with path 5 once 14 days
 * have passed since the stored cancel time. showGradeDialog connects the star, rating, feedback
 * and close handlers through three shared Ref holders: the chosen star count, whether the rating
 * button is enabled, and whether a dismissal counts as a cancel. Each outcome reports event 125000
 * with the path and an action code: 1 shown, 2 rated, 3 feedback, 4 cancelled.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.widget.ImageView
import android.widget.TextView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import ui.DensityUtil
import app.manage.AppStoreHelper
import prefs.SharedPrefsUtil
import event.EventBuilder

object GradeDialogHelper {

    /**
     * Returns true only when a dialog has been posted to the main thread, so the dialog appears
     * after this call returns, not during it.
     */
    @JvmStatic
    fun shouldShowGradeDialog(activity: android.app.Activity): Boolean {
        // grade_end is terminal: once rating, feedback, a path-5 cancel or a disabled config sets
        // it, this method returns false for good.
        if (SharedPrefsUtil.getBoolean(activity, "grade_config", "grade_end", false)) {
            return false
        }
        val companion = GradeDialogManager
        // A disabled config is latched into grade_end, so later calls stop before asking the
        // manager again.
        if (companion.isGradeDialogDisabled(activity)) {
            SharedPrefsUtil.putBoolean(activity, "grade_config", "grade_end", true)
            return false
        }
        // 0 means the dialog has never been shown. showGradeDialog writes the current time here as
        // soon as it shows the dialog.
        val cancelTime = SharedPrefsUtil.getLong(activity, "grade_config", "dialog_cancel_time", 0L)
        if (cancelTime == 0L) {
            // 0 means nothing triggers a first showing. Codes 1 to 4 match the path names in
            // buildGradeAnalyticsParams.
            val path = companion.initGradeValue(activity)
            if (path != 0) {
                ThreadUtil.runOnMainThread { showGradeDialogForPath(activity, path) }
                return true
            }
            return false
        } else {
            // Shown again 14 days after the dialog was last cancelled
            if (System.currentTimeMillis() > DialogUtil.getDateAfterDays(cancelTime, 14).time) {
                // Example: a cancel stamped on day 0 brings the dialog back on the first call
                // after day 14, always as path 5, whatever the first path was.
                ThreadUtil.runOnMainThread { showGradeDialogAtCancel(activity) }
                return true
            }
            return false
        }
    }

    /**
     * Path 5 marks the re-show after a cancel. Dismissing it without rating or feedback sets
     * grade_end, so it is the last showing.
     */
    private fun showGradeDialogAtCancel(activity: android.app.Activity) {
        showGradeDialog(activity, 5)
    }

    private fun showGradeDialogForPath(activity: android.app.Activity, path: Int) {
        showGradeDialog(activity, path)
    }

    /**
     * The listener lambdas outlive this call, so mutable state is shared through Ref holders.
     * gradeClick starts true so that a plain dismissal is logged as a cancel; the rating and
     * feedback handlers clear it before they dismiss.
     */
    private fun showGradeDialog(activity: android.app.Activity, path: Int) {
        // The work was posted to the main thread, so the activity may have finished by the time
        // this runs; in that case nothing is shown or recorded.
        if (DialogUtil.isActivityInvalid(activity)) return
        val dialog = android.app.Dialog(activity, R.style.pop_custom_dialog_theme)
        val root = ResourceUtils.inflateLayout(activity, R.layout.dialog_grade)
        val tvTitle = root.findViewById<TextView>(R.id.tv_title)
        dialog.setContentView(root)
        DialogUtil.applyDialogStyle(dialog)
        val curStarCount = kotlin.jvm.internal.Ref.IntRef()
        val gradeEnable = kotlin.jvm.internal.Ref.BooleanRef()
        val gradeClick = kotlin.jvm.internal.Ref.BooleanRef().apply { element = true }

        val tvFeedback = root.findViewById<TextView>(R.id.tv_feedback).apply {
            setOnClickListener { view ->
                onFeedbackClicked(activity, gradeClick, dialog, path, curStarCount, view)
            }
        }

        val tvGrade = root.findViewById<TextView>(R.id.tv_grade)
        // This is read before the timestamp write at the end of this method, so it tells whether
        // this is the first showing and not a re-show.
        val isFirstOpen = SharedPrefsUtil.getLong(activity, "grade_config", "dialog_cancel_time", 0L) == 0L
        tvGrade.setOnClickListener { view ->
            onRatingButtonClicked(gradeClick, dialog, activity, path, curStarCount, isFirstOpen, view)
        }

        val ivClose = root.findViewById<android.view.View>(R.id.iv_close)
        ivClose.setOnClickListener { view ->
            onCloseClicked(dialog, view)
        }

        val stars = listOf(
            root.findViewById<ImageView>(R.id.iv_star1),
            root.findViewById<ImageView>(R.id.iv_star2),
            root.findViewById<ImageView>(R.id.iv_star3),
            root.findViewById<ImageView>(R.id.iv_star4),
            root.findViewById<ImageView>(R.id.iv_star5),
        )
        // Both drawables are required: if getDrawable returns null, !! throws before the dialog is
        // shown.
        val normalStarDrawable = DensityUtil.getDrawable(R.drawable.star_gray, activity)!!
        val lightStarDrawable = DensityUtil.getDrawable(R.drawable.star_yellow, activity)!!
        // Each star keeps its own index, so tapping the star at index k lights stars 0 through k.
        stars.forEachIndexed { index, image ->
            image.setOnClickListener { view ->
                onStarClicked(
                    curStarCount,
                    index,
                    stars,
                    tvGrade,
                    tvFeedback,
                    ivClose,
                    gradeEnable,
                    lightStarDrawable,
                    normalStarDrawable,
                    view,
                )
            }
        }
        // This runs on every exit, including rating and feedback. That is why those handlers must
        // clear gradeClick before dismissing, or a cancel would also be logged.
        dialog.setOnDismissListener { di ->
            onGradeDialogDismissed(gradeClick, path, activity, curStarCount, di)
        }
        dialog.setCanceledOnTouchOutside(false)
        DialogUtil.showDialog(dialog)
        // Writing the show time here starts the 14-day wait even if the dialog is never dismissed.
        // A later cancel of a first-path dialog writes the time again.
        SharedPrefsUtil.putLong(activity, "grade_config", "dialog_cancel_time", System.currentTimeMillis())
        EventBuilder.getInstance()
            .newBuilder().setEventId(125000).setPath(path).setAction(1).build().report(activity)
    }

    /**
     * Counts a dismissal as a cancel only while gradeClick is still true. A cancel on a first path
     * restarts the 14-day wait; a cancel on path 5 ends prompting. The value reported is the star
     * count, which is 0 if no star was tapped.
     */
    private fun onGradeDialogDismissed(
        gradeClick: kotlin.jvm.internal.Ref.BooleanRef,
        path: Int,
        activity: android.app.Activity,
        curStarCount: kotlin.jvm.internal.Ref.IntRef,
        di: android.content.DialogInterface?,
    ) {
        if (gradeClick.element) {
            if (path != 5) {
                SharedPrefsUtil.putLong(activity, "grade_config", "dialog_cancel_time", System.currentTimeMillis())
            } else {
                SharedPrefsUtil.putBoolean(activity, "grade_config", "grade_end", true)
            }
            EventBuilder.getInstance()
                .newBuilder().setEventId(125000).setPath(path).setAction(4).setValue(curStarCount.element).build().report(activity)
        }
    }

    private fun onFeedbackClicked(
        activity: android.app.Activity,
        gradeClick: kotlin.jvm.internal.Ref.BooleanRef,
        dialog: android.app.Dialog,
        path: Int,
        curStarCount: kotlin.jvm.internal.Ref.IntRef,
        view: android.view.View,
    ) {
        val zendeskHelper = ZendeskHelper
        // Cleared before dismissDialog so that the dismiss listener does not also log a cancel.
        gradeClick.element = false
        DialogUtil.dismissDialog(dialog)
        zendeskHelper.openRequestWhenReady(activity)
        // Feedback ends prompting just as rating does.
        SharedPrefsUtil.putBoolean(activity, "grade_config", "grade_end", true)
        EventBuilder.getInstance()
            .newBuilder().setEventId(125000).setPath(path).setAction(3).setValue(curStarCount.element).build().report(activity)
    }

    private fun onRatingButtonClicked(
        gradeClick: kotlin.jvm.internal.Ref.BooleanRef,
        dialog: android.app.Dialog,
        activity: android.app.Activity,
        path: Int,
        curStarCount: kotlin.jvm.internal.Ref.IntRef,
        isFirstOpen: Boolean,
        view: android.view.View,
    ) {
        // Cleared before dismissing for the same reason as in onFeedbackClicked.
        gradeClick.element = false
        DialogUtil.dismissDialog(dialog)
        val dataStore = DataStore
        val pureNewUser = dataStore.isPureNewUser()
        val rateInForward = dataStore.inAppReviewMode().get() == 1
        "showGradeDialog: pureNewUser = $pureNewUser useInAppReview = $rateInForward"
        // In-app review is used when the user is a pure new user or inAppReviewMode is 1. Setting
        // the mode to 2 means a later rating tap by a user who is not new opens the store page
        // instead.
        val intentApi = if (pureNewUser || rateInForward) {
            dataStore.inAppReviewMode().set(2)
            AppStoreHelper.requestReview(activity)
            true
        } else {
            AppStoreHelper.openOwnStore(activity)
            false
        }
        // Rating ends prompting whichever review route was taken.
        SharedPrefsUtil.putBoolean(activity, "grade_config", "grade_end", true)
        EventBuilder.getInstance()
            .newBuilder().setEventId(125000).setPath(path).setAction(2).setValue(curStarCount.element).build().report(activity)
        Analytics.logEvent("da_click_rating_button") {
            buildGradeAnalyticsParams(isFirstOpen, intentApi, path)
        }
    }

    private fun buildGradeAnalyticsParams(
        isFirstOpen: Boolean,
        intentApi: Boolean,
        path: Int,
    ): Map<String, String> {
        // Example: path 3, first showing, in-app review gives is_first=yes, intent=gp_rating_api,
        // path=SHARE. Any other code, 0 included, gives an empty path name.
        val pathName = when (path) {
            1 -> "MAIN_START_APP"
            2 -> "SHORTCUT_START_APP"
            3 -> "SHARE"
            4 -> "PAY_SUCCESS"
            5 -> "CANCEL_SHOW"
            else -> ""
        }
        return mapOf(
            "is_first" to if (isFirstOpen) "yes" else "no",
            "intent" to if (intentApi) "gp_rating_api" else "forward",
            "path" to pathName,
        )
    }

    private fun onCloseClicked(
        dialog: android.app.Dialog,
        view: android.view.View,
    ) {
        DialogUtil.dismissDialog(dialog)
    }

    /**
     * Example: tapping the star at index 2 sets the count to 3, lights stars 0 to 2 and greys
     * stars 3 and 4. Only a full five shows the rating button and hides feedback and close; any
     * lower count brings feedback and close back. gradeEnable makes the enable-and-recolour step
     * run once per dialog.
     */
    private fun onStarClicked(
        curStarCount: kotlin.jvm.internal.Ref.IntRef,
        index: Int,
        stars: List<ImageView>,
        tvGrade: TextView,
        tvFeedback: TextView,
        ivClose: android.view.View,
        gradeEnable: kotlin.jvm.internal.Ref.BooleanRef,
        lightStarDrawable: android.graphics.drawable.Drawable,
        normalStarDrawable: android.graphics.drawable.Drawable,
        view: android.view.View,
    ) {
        curStarCount.element = index + 1
        stars.forEachIndexed { i, image ->
            image.setImageDrawable(if (i < curStarCount.element) lightStarDrawable else normalStarDrawable)
        }
        if (curStarCount.element == 5) {
            tvGrade.visibility = android.view.View.VISIBLE
            tvFeedback.visibility = android.view.View.GONE
            // INVISIBLE rather than GONE keeps the close icon's space in the layout, so the dialog
            // does not shift.
            ivClose.visibility = android.view.View.INVISIBLE
            if (!gradeEnable.element) {
                gradeEnable.element = true
                tvGrade.isEnabled = true
                tvGrade.setTextColor(ResourceUtils.parseColorString("#5A491E"))
            }
        } else {
            tvGrade.visibility = android.view.View.GONE
            tvFeedback.visibility = android.view.View.VISIBLE
            ivClose.visibility = android.view.View.VISIBLE
        }
    }
}
