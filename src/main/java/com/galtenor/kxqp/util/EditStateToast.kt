package com.galtenor.kxqp.util

import android.content.Context
import app.manage.ToastUtil
import app.analytics.AppEditState
import com.galtenor.kxqp.top.R

/**
 * While a clone's icon is being moved (the long-press menu's move entry, AppEditState), other taps
 * only get a hint. The grid's delete mode (DataStore.editMode) is checked by the callers themselves.
 */
object EditStateToast {
    @JvmStatic
    fun checkEditingState(context: Context): Boolean {
        if (AppEditState.getEditAppIndex() == -1) return false
        ToastUtil.show(context, R.string.toast_editting)
        return true
    }
}
