/*
 * Shows a non-cancelable error dialog for a failed download, with a message chosen from
 * info.state: a network error, another error, or empty text for any other state. The retried flag
 * links the button callback and the dismiss listener, so onDismiss runs only when the dialog
 * closes without onNegative. ObbUtil.errorDialog holds the dialog while it is shown.
 */
package com.galtenor.kxqp.util

import android.app.Dialog
import android.content.Context
import com.galtenor.kxqp.top.R
import com.brabezo.home.grid.CustomDialogFactory

internal fun showRetryDialogCoroutine(
    context: Context,
    info: ObbUtil.DownloadInfo,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    var retried = false
    val dialog = CustomDialogFactory.Params()
        .setTitle(context.getString(R.string.obb_download_hint_title))
        .setContent(
            when (info.state.value) {
                ObbUtil.DownloadState.DOWNLOAD_ERROR_NETWORK -> context.getString(R.string.obb_download_download_error_network)
                ObbUtil.DownloadState.DOWNLOAD_ERROR_OTHER -> context.getString(R.string.obb_download_download_error_other)
                else -> ""
            }
        )
        .setLeftText(context.getString(R.string.obb_download_cancel))
        .setRightText(context.getString(R.string.obb_download_retry))
        .setButtonCallback(object : CustomDialogFactory.ButtonCallback {
            override fun onPositive(dialog: Dialog) {
                DialogUtil.dismiss(dialog)
            }

            override fun onNegative(dialog: Dialog) {
                // Set before dismissing because dismissing triggers the dismiss listener, which
                // reads this flag to skip onDismiss.
                retried = true
                DialogUtil.dismiss(dialog)
                onRetry.invoke()
            }
        })
        .build(context)
    // If build returns null, nothing is shown and neither callback ever runs.
    if (dialog != null) {
        ObbUtil.errorDialog = dialog
        // Back presses and outside taps are disabled, so only the two buttons can close the
        // dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener {
            ObbUtil.errorDialog = null
            if (!retried) {
                onDismiss.invoke()
            }
        }
        DialogUtil.show(dialog)
    }
}
