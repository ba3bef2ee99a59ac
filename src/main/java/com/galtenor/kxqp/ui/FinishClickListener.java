package com.galtenor.kxqp.ui;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
  final FirstStartActivity firstStartActivity;

  FinishClickListener(FirstStartActivity activity) {
    this.firstStartActivity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Finishes right away only when the cache thread has cleared cacheChecking. Otherwise the activity
    // stays open.
    FirstStartActivity.checkUsagePermission(this.firstStartActivity);
    FirstStartActivity.setResultFlag();
    if(!FirstStartActivity.cacheChecking) {
      this.firstStartActivity.finish();
    } else {
      FirstStartActivity.setExitRequested();
    }

  }
}
