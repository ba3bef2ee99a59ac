/*
 * Shows the checking-for-updates dialog and stores its holder in AssetPacksUtil.checkingDialog.
 * Cancelling it sets the shared flag so the checking coroutine stops, dismisses the dialog and
 * calls onFailure. Dismissal clears the stored holder.
 */
package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import kotlin.jvm.internal.Ref

internal suspend fun checkingDialogJob(
    context: Context,
    dismissFlag: Ref.BooleanRef,
    onFailure: () -> Unit
) {
    val text = context.getString(R.string.checking_for_updates)
    val holder = AssetPacksUtil.showCheckingDialog(
        context = context,
        text = text,
        onCancel = {
            dismissFlag.element = true
            DialogUtil.dismiss(AssetPacksUtil.checkingDialog)
            onFailure.invoke()
        },
        onDismiss = { AssetPacksUtil.checkingDialog = null }
    )
    AssetPacksUtil.checkingDialog = holder
}
