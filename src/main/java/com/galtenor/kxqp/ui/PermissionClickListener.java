/*
 * Click handler that calls removeUsageViews on the activity, taking the usage views off the
 * screen.
 */
package com.galtenor.kxqp.ui;

import android.view.View;

final class PermissionClickListener implements View.OnClickListener {
  final FirstStartActivity firstStartActivity;

  PermissionClickListener(FirstStartActivity activity) {
    this.firstStartActivity = activity;
  }

  @Override
  public final void onClick(View view) {
    this.firstStartActivity.removeUsageViews();
  }
}
