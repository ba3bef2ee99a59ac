/*
 * Shows or hides the OK bar whenever a checkbox changes state. The target state comes from
 * selectedKeys and pendingCount, not from isChecked. Slide-in and slide-out animations are loaded
 * by resource name, and ShowViewOnAnimEndListener and HideBottomBarAnimListener finish each
 * transition.
 */
package com.galtenor.kxqp.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;

final class BottomBarToggleListener implements CompoundButton.OnCheckedChangeListener {
  final FirstStartActivity firstStartActivity;

  BottomBarToggleListener(FirstStartActivity activity) {
    this.firstStartActivity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    int visibility = this.firstStartActivity.okView.getVisibility();
    int newStatus;
    // The bar stays shown while any key is selected or pendingCount is above 0. For example, 0
    // keys and a pendingCount of 2 still give VISIBLE (0); only 0 keys and a pendingCount of at
    // most 0 give GONE (8).
    if(this.firstStartActivity.selectedKeys.size() <= 0 && this.firstStartActivity.pendingCount <= 0) {
      newStatus = 8;

    } else {
      newStatus = 0;

    }

    // An animation runs only on a real change, so toggling while the bar is already in the target
    // state does nothing.
    if(newStatus == 0 && visibility == 8) {
      Animation animation;
      this.firstStartActivity.okView.setVisibility(View.VISIBLE);

      int animationIndentity = this.firstStartActivity.getResources().getIdentifier("bottom_ok_in", "anim", this.firstStartActivity.appContext.getPackageName());
      animation = AnimationUtils.loadAnimation(this.firstStartActivity.appContext, animationIndentity);
      animation.setAnimationListener(new ShowViewOnAnimEndListener(this));
      this.firstStartActivity.okView.startAnimation(animation);
    } else if(visibility == 0 && newStatus == 8) {
      int animationIndentity = this.firstStartActivity.getResources().getIdentifier("bottom_ok_out", "anim", this.firstStartActivity.appContext.getPackageName());
      Animation animation = AnimationUtils.loadAnimation(this.firstStartActivity.appContext, animationIndentity);
      animation.setAnimationListener(new HideBottomBarAnimListener(this));
      this.firstStartActivity.okView.startAnimation(animation);
    }

  }
}
