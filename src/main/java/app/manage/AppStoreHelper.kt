/*
 * Opens an app's store page and runs the Play in-app review flow. openStore chooses a market type
 * from the channel, and openStoreWithType builds candidate intents and starts the one that
 * DialogUtil.findAvailableIntent returns. requestReview shows a loading dialog, asks for a
 * ReviewInfo and then launches the review flow. If either step fails, it dismisses the dialog and
 * opens this app's own store page instead.
 */
package app.manage

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import channel.ChannelInfo
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ResourceUtils
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.galtenor.kxqp.util.DialogUtil
import analytics.Analytics

object AppStoreHelper {
  @JvmStatic
  fun openStore(context: Context, targetPackageName: String? = context.packageName) {
    // A null package name makes the call return without doing anything.
    targetPackageName ?: return
    val channel = ChannelInfo.getChannel(context)
    val storePkgType = when (channel) {
      1, 2 -> 1
      else -> 2
    }
    openStoreWithType(context, targetPackageName, storePkgType)
  }

  fun openStoreWithType(context: Context, targetPackageName: String, marketType: Int) {
    val intent = when (marketType) {
      // Candidates are given as lambdas in order of preference: the Play Store-specific intent
      // first, then the web URL.
      1 -> DialogUtil.findAvailableIntent(context, listOf(
        { createVendingIntent(targetPackageName) },
        { createWebIntent(targetPackageName) }))
      2 -> DialogUtil.findAvailableIntent(context, listOf({ createMarketIntent(targetPackageName) }))
      else -> null
    }
    try {
      // On success, the return inside let exits at once. An exception thrown by startActivity is
      // printed and swallowed, and an unknown market type gives a null intent, so nothing opens.
      intent?.let { context.startActivity(it); return }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun openOwnStore(context: Context) = openStore(context)

  /**
   * 请求 Google 内置的评分弹框
   */
  fun requestReview(activity: Activity) {
    // The variable is declared before it is assigned so that the dismiss lambda can capture it and
    // dismiss the dialog it ends up holding.
    var dialog: Dialog? = null
    dialog = LoadingDialogs.getInstance().showLoading(activity, ResourceUtils.getStringById(activity, R.string.loading), false) { dismissDialog(dialog) }
    val manager: ReviewManager = ReviewManagerFactory.create(activity)
    val requestReviewFlow = manager.requestReviewFlow()
    requestReviewFlow.addOnCompleteListener { task ->
      onReviewInfoReady(manager, activity, dialog, task)
    }
  }

  private fun createVendingIntent(packageName: String) = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("market://details?id=$packageName")
  ).apply {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Limits resolution to the Play Store app, which is why the web intent is offered as a
    // fallback.
    `package` = "com.android.vending"
  }

  private fun createWebIntent(packageName: String) = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
  ).apply {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  private fun createMarketIntent(packageName: String) = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("market://details?id=$packageName")
  ).apply {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  private fun reviewResultMap(task: Task<Void?>): Map<String, String> =
    mapOf("completed" to task.isSuccessful.toString())

  private fun onReviewInfoReady(manager: ReviewManager, activity: Activity, dialog: Dialog?, task: Task<ReviewInfo?>) {
    // getResult() throws on a failed task, so only read it after success
    val reviewInfo = if (task.isSuccessful) task.result else null
    if (task.isSuccessful && reviewInfo != null) {
      val flow = manager.launchReviewFlow(activity, reviewInfo)
      flow.addOnCompleteListener { task1 -> onReviewFlowComplete(dialog, activity, task1) }
    } else {
      DialogUtil.dismiss(dialog)
      openOwnStore(activity)
    }
  }

  private fun onReviewFlowComplete(dialog: Dialog?, activity: Activity, task: Task<Void?>) {
    DialogUtil.dismiss(dialog)
    // Logs the flow task's success as the string "true" or "false" under the key "completed".
    Analytics.logEvent("da_gp_rating_api_callback") { reviewResultMap(task) }
    // If launching the review flow failed, the store page is opened instead.
    if (!task.isSuccessful) {
      openOwnStore(activity)
    }
  }

  private fun dismissDialog(dialog: Dialog?) {
    DialogUtil.dismiss(dialog)
  }
}
