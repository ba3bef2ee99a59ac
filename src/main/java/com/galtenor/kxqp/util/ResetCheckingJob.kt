/*
 * Dismisses the stored checking dialog; the checking job runs this on main once the fetch returns.
 */
package com.galtenor.kxqp.util

import com.galtenor.kxqp.util.DialogUtil

internal suspend fun resetCheckingJob() {
    DialogUtil.dismiss(AssetPacksUtil.checkingDialog)
}
