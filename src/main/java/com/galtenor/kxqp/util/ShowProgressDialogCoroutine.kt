/*
 * Shows a download progress dialog for an ObbUtil.DownloadInfo. It fills the percent and size
 * texts from the current progress value, then keeps the bar and texts updated from a coroutine
 * that collects info.progress. Progress uses a 0–1000 scale, and sizes are shown in MiB derived
 * from totalSize. ObbUtil.permissionDialog points at the dialog while it is open. Dismissing the
 * dialog cancels the collector and clears that reference, and cancelling it with back also calls
 * onCancel.
 */
package com.galtenor.kxqp.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galtenor.kxqp.top.R
import common.CoroutineLauncher

internal fun showProgressDialogCoroutine(
    context: Context,
    info: ObbUtil.DownloadInfo,
    onCancel: () -> Unit,
) {
    val progressDialog = Dialog(context, R.style.pop_custom_dialog_theme)
    val layout: View = ResourceUtils.inflateLayout(context, R.layout.dialog_download_obb_progress)
    progressDialog.setContentView(layout)
    DialogUtil.prepare(progressDialog)

    val progressBar: ProgressBar = layout.findViewById(R.id.pb_obb_download)
    // With this scale, a value of 500 is shown as 500 × 100 / 1000 = 50 percent.
    progressBar.max = 1000
    val curr = info.progress.value
    val progressPercentView: TextView = layout.findViewById(R.id.tv_progress_percent)
    val progressCurrView: TextView = layout.findViewById(R.id.tv_progress_curr_size)
    val progressTotalView: TextView = layout.findViewById(R.id.tv_progress_total_size)

    // Converts bytes to MiB, for example 104,857,600 bytes gives 100.0.
    val total = info.totalSize.toDouble() / 1024.0 / 1024.0
    progressPercentView.text = ResourceUtils.getStringFormatted(
        context,
        R.string.obb_download_progress_percent,
        curr * 100 / 1000
    )
    // For example, a value of 250 with a total of 100 MiB shows 250 × 100 / 1000 = 25 MiB.
    progressCurrView.text = ResourceUtils.getStringFormatted(
        context,
        R.string.obb_download_progress_size,
        curr * total / 1000
    )
    progressTotalView.text =
        ResourceUtils.getStringFormatted(context, R.string.obb_download_progress_size, total)

    val job = CoroutineLauncher.launchJob {
        info.progress.collect { value ->
            progressBar.progress = value.toInt()
            progressPercentView.text = ResourceUtils.getStringFormatted(
                context,
                R.string.obb_download_progress_percent,
                value * 100 / 1000
            )
            progressCurrView.text = ResourceUtils.getStringFormatted(
                context,
                R.string.obb_download_progress_size,
                value * total / 1000
            )
        }
    }

    // Back can cancel the dialog but a tap outside cannot, so onCancel only follows a back press
    // or an explicit cancel.
    progressDialog.setCancelable(true)
    progressDialog.setCanceledOnTouchOutside(false)
    progressDialog.setOnCancelListener { onCancel.invoke() }
    // Also runs after a cancel, so the collecting job is stopped however the dialog closes.
    progressDialog.setOnDismissListener {
        job.cancel()
        ObbUtil.permissionDialog = null
    }
    ObbUtil.permissionDialog = progressDialog
    DialogUtil.show(progressDialog)
}
