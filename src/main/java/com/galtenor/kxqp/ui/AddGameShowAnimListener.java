/*
 * Animation callback for the OK bar's slide-in started by AddGameReceiver; when the slide ends it
 * makes the activity's backText visible, so the text appears only after the bar is in place.
 */
package com.galtenor.kxqp.ui;

import android.view.View;
import android.view.animation.Animation;

final class AddGameShowAnimListener implements Animation.AnimationListener {
  final AddGameReceiver addGameReceiver;

  AddGameShowAnimListener(AddGameReceiver receiver) {
    this.addGameReceiver = receiver;
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    this.addGameReceiver.firstStartActivity.backText.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {
  }

  @Override
  public final void onAnimationStart(Animation animation) {
  }
}
