/*
 * Closes the first-start screen when the back key reaches a dialog that uses this listener, and
 * consumes the key. Any other key returns false, so the dialog handles it as usual.
 */
package com.galtenor.kxqp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnBackKeyListener implements DialogInterface.OnKeyListener {
    private final FirstStartActivity activity;

    FinishOnBackKeyListener(FirstStartActivity activity) {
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
