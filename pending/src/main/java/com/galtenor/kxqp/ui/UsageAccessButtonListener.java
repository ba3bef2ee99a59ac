package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

/**
 * Opens usage access settings and starts the one-second permission poll. It also sends
 * SmtServService the t490 action with PermSetting set.
 */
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
            FirstStartActivity.onUsageAccessRequested(activity);
            activity.handler.removeMessages(5);
            Message permMsg = activity.handler.obtainMessage(5);
            activity.handler.sendMessageDelayed(permMsg, 1000);
            Intent statusIntent = new Intent("com.galtenor.kxqp.action.t490");
            statusIntent.putExtra("PermSetting", true);
            statusIntent.setComponent(new ComponentName(activity.context.getPackageName(), "com.galtenor.kxqp.SmtServService"));
            activity.context.startService(statusIntent);
        } catch (Exception e) {
            Log.d(FirstStartActivity.TAG, "spd ex");
            Message settingsMsg = activity.handler.obtainMessage(2);
            activity.handler.sendMessage(settingsMsg);
            if (!FirstStartActivity.usageAccessEnabled) {
                activity.handler.removeMessages(1);
                Message mainMsg = activity.handler.obtainMessage(1);
                activity.handler.sendMessage(mainMsg);
            } else {
                FirstStartActivity.onPermissionDenied();
            }
            if (activity.usageDialog != null && activity.usageDialog.isShowing()) {
                activity.usageDialog.dismiss();
                FirstStartActivity.dismissUsageDialog(activity);
            }
        }
    }
}
