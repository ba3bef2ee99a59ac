/*
 * Click handler that dismisses the loading dialog, starts the service with an explicit Intent and
 * records the current time in preferences.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

final class ServiceStartClickListener implements View.OnClickListener {
  final FirstStartActivity firstStartActivity;

  ServiceStartClickListener(FirstStartActivity activity) {
    this.firstStartActivity = activity;
  }

  @Override
  public final void onClick(View view) {
    FirstStartActivity.cancelLoadingDialog(this.firstStartActivity);
    // The component is set to the app's own package plus a fixed class name, so only that service
    // receives the intent; the "first_enable" extra is true.
    Intent startServiceIntent = new Intent("com.galtenor.kxqp.action.t490");
    startServiceIntent.putExtra("first_enable", true);
    startServiceIntent.setComponent(new ComponentName(this.firstStartActivity.appContext.getPackageName(), "com.galtenor.kxqp.SmtServService"));
    this.firstStartActivity.appContext.startService(startServiceIntent);
    // Multi-process mode is used from API 11 on, where it exists; older versions fall back to
    // private mode.
    SharedPreferences sharedPreferences = this.firstStartActivity.appContext.getSharedPreferences("chargelockSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    // commit writes synchronously on the calling thread, so the time is stored before onClick
    // returns.
    sharedPreferences.edit().putLong("newuserEnterTime", System.currentTimeMillis()).commit();
  }
}
