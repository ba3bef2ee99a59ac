/*
 * Animation callback for the OK bar's slide-in started by BottomBarToggleListener; backText
 * becomes visible only when the slide ends, matching the slide-out listener, which hides it at the
 * start.
 */
package com.galtenor.kxqp.ui;

import android.view.View;
import android.view.animation.Animation;

final class ShowViewOnAnimEndListener implements Animation.AnimationListener {
  final BottomBarToggleListener bottomBarToggleListener;

  ShowViewOnAnimEndListener(BottomBarToggleListener listener) {
    this.bottomBarToggleListener = listener;
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    this.bottomBarToggleListener.firstStartActivity.backText.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {
  }

  @Override
  public final void onAnimationStart(Animation animation) {
  }
}
