/*
 * Finishes FirstStartActivity when the back key is pressed on the dialog that holds this listener
 * and reports the key as handled. All other keys return false and keep their normal handling.
 */
package com.galtenor.kxqp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnDialogKeyListener implements DialogInterface.OnKeyListener {
    private final FirstStartActivity activity;

    FinishOnDialogKeyListener(FirstStartActivity activity) {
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
