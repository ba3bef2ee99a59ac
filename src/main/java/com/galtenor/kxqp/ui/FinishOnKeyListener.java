/*
 * Closes FirstStartActivity when the back key reaches the dialog that uses this listener and
 * consumes that key. Every other key returns false and is left to the dialog.
 */
package com.galtenor.kxqp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnKeyListener implements DialogInterface.OnKeyListener {
    private final FirstStartActivity activity;

    FinishOnKeyListener(FirstStartActivity activity) {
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
