/*
 * Finishes FirstStartActivity when the dialog that has this listener receives the back key and
 * returns true to consume it. For other keys it returns false, so the dialog's default handling
 * applies.
 */
package com.galtenor.kxqp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnDismissKeyListener implements DialogInterface.OnKeyListener {
    private final FirstStartActivity activity;

    FinishOnDismissKeyListener(FirstStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activity.finish();
                return true;
            default:
                return false;
        }
    }
}
