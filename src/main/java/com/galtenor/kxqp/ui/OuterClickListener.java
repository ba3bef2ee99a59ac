/*
 * Click handler that opens the add-game screen through FirstStartActivity.startAddGameActivity on
 * the adapter's outer activity.
 */
package com.galtenor.kxqp.ui;

import android.view.View;

final class OuterClickListener implements View.OnClickListener {
  final FirstStartActivity.AppAdapter adapter;

  OuterClickListener(FirstStartActivity.AppAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View paramView) {
    FirstStartActivity.startAddGameActivity(this.adapter.outer);
  }
}
