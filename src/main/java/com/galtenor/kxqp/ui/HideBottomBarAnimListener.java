/*
 * Animation callback for the OK bar's slide-out: backText is hidden as soon as the slide starts,
 * and the bar is set GONE only when it ends, so it stays visible while it animates.
 */
package com.galtenor.kxqp.ui;

import android.view.View;
import android.view.animation.Animation;

final class HideBottomBarAnimListener implements Animation.AnimationListener {
  final BottomBarToggleListener bottomBarToggleListener;

  HideBottomBarAnimListener(BottomBarToggleListener listener) {
    this.bottomBarToggleListener = listener;
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    this.bottomBarToggleListener.firstStartActivity.okView.setVisibility(View.GONE);
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {
  }

  @Override
  public final void onAnimationStart(Animation animation) {
    this.bottomBarToggleListener.firstStartActivity.backText.setVisibility(View.GONE);
  }
}
