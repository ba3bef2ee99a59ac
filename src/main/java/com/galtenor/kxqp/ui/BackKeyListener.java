/*
 * Key listener for a dialog that consumes Back; returning true marks the key handled, so the
 * dialog does not act on it, while every other key gets false and normal handling.
 */
package com.galtenor.kxqp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
  final FirstStartActivity firstStartActivity;

  BackKeyListener(FirstStartActivity activity) {
    this.firstStartActivity = activity;
  }

  @Override
  public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
    boolean bool = false;
    switch(keyCode) {
      case KeyEvent.KEYCODE_BACK:
        bool = true;
      // The Back case falls through into default, so both paths share this single return of bool.
      default:
        return bool;
    }
  }
}
