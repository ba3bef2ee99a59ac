package com.galtenor.kxqp.util

import android.app.Dialog

/** Keeps the one dialog a helper has on screen, so that a new one replaces it. */
open class DialogTracker {
    private var current: Dialog? = null

    fun setDialog(dialog: Dialog) {
        current = dialog
    }

    fun clearDialog() {
        current = null
    }

    fun dismiss() {
        DialogUtil.dismiss(current)
        current = null
    }
}
