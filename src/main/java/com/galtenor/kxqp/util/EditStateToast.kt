package com.galtenor.kxqp.util

import android.content.Context
import app.manage.ToastUtil
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R

/** While the home grid is in edit (delete/move) mode, other taps only get a hint. */
object EditStateToast {
    @JvmStatic
    fun checkEditingState(context: Context): Boolean {
        if (!DataStore.editMode.value) return false
        ToastUtil.show(context, R.string.toast_editting)
        return true
    }
}
