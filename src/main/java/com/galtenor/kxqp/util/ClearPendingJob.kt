/*
 * Dismisses whatever dialog is stored in AssetPacksUtil.pendingDialog.
 */
package com.galtenor.kxqp.util

import com.galtenor.kxqp.util.DialogUtil

internal suspend fun clearPendingJob() {
    val holder = AssetPacksUtil.pendingDialog
    DialogUtil.dismiss(holder)
}
