/*
 * On click, opens the system usage-access settings screen, marks usage as ignored and starts
 * polling for the grant with a code 5 message after one second. It then tells SmtServService
 * through an action.t490 intent that permission setting has begun. If any step throws, it posts
 * code 2 and dismisses the tip dialog. Outside the permission flow it also posts code 1; inside
 * it, it records access as granted.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

final class UsageAccessButtonListener implements android.view.View.OnClickListener {

    private final FirstStartActivity activity;

    UsageAccessButtonListener(FirstStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            Intent settingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            settingsIntent.addFlags(67108864);
            activity.startActivityForResult(settingsIntent, 314);
            FirstStartActivity.markUseIgnored(activity);
            activity.msgHandler.removeMessages(5);
            Message permMsg = activity.msgHandler.obtainMessage(5);
            activity.msgHandler.sendMessageDelayed(permMsg, 1000);
            Intent statusIntent = new Intent("com.galtenor.kxqp.action.t490");
            statusIntent.putExtra("PermSetting", true);
            statusIntent.setComponent(new ComponentName(activity.appContext.getPackageName(), "com.galtenor.kxqp.SmtServService"));
            activity.appContext.startService(statusIntent);
        } catch (Exception e) {
            Log.d(FirstStartActivity.logTag, "spd ex");
            Message settingsMsg = activity.msgHandler.obtainMessage(2);
            activity.msgHandler.sendMessage(settingsMsg);
            if (!FirstStartActivity.permissionFlow) {
                // Any earlier code 1 is removed, so only one exit step stays queued.
                activity.msgHandler.removeMessages(1);
                Message mainMsg = activity.msgHandler.obtainMessage(1);
                activity.msgHandler.sendMessage(mainMsg);
            } else {
                // Inside the permission flow the failure counts as granted, so the next code 5
                // poll stops re-posting itself.
                FirstStartActivity.setUsageGranted();
            }
            if (activity.tipDialog != null && activity.tipDialog.isShowing()) {
                activity.tipDialog.dismiss();
                FirstStartActivity.clearTipDialog(activity);
            }
        }
    }
}
