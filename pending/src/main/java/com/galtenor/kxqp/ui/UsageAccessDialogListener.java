package com.galtenor.kxqp.ui;

import android.content.Intent;
import android.os.Message;
import android.view.View;

/**
 * Usage and permission dialog buttons. Actions 0 and 2 open usage access settings, and action 1
 * finishes.
 */
final class UsageAccessDialogListener implements View.OnClickListener {

    private final FirstStartActivity activity;

    private final int action;

    UsageAccessDialogListener(FirstStartActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                try {
                    // startActivityForResult throws when nothing handles the settings action. The
                    // catch then falls back to setup (2) and the main path (1).
                    Intent settingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    settingsIntent.addFlags(67108864);
                    activity.startActivityForResult(settingsIntent, 314);
                    // Each message is removed before it is re-sent so one copy stays pending:
                    // usage tips after 0.5 s with arg1 1, and the permission poll after 1 s.
                    activity.handler.removeMessages(7);
                    Message statusMsg = activity.handler.obtainMessage(7);
                    statusMsg.arg1 = 1;
                    activity.handler.sendMessageDelayed(statusMsg, 500);
                    FirstStartActivity.onUsageAccessRequested(activity);
                    activity.handler.removeMessages(5);
                    Message permMsg = activity.handler.obtainMessage(5);
                    // This poll message has arg1 0, so polling alone will not show the tips.
                    activity.handler.sendMessageDelayed(permMsg, 1000);
                } catch (Exception e) {
                    Message settingsMsg = activity.handler.obtainMessage(2);
                    activity.handler.sendMessage(settingsMsg);
                    activity.handler.removeMessages(1);
                    Message mainMsg = activity.handler.obtainMessage(1);
                    activity.handler.sendMessage(mainMsg);
                }
                // The usage dialog is dismissed whether or not settings opened.
                if (activity.usageDialog != null && activity.usageDialog.isShowing()) {
                    activity.usageDialog.dismiss();
                    FirstStartActivity.dismissUsageDialog(activity);
                }
                break;
            case 1:
                // Action 1 closes the activity and then its exit dialog.
                activity.finish();
                if (activity.exitDialog != null && activity.exitDialog.isShowing()) {
                    activity.exitDialog.dismiss();
                    FirstStartActivity.dismissExitDialog(activity);
                }
                break;
            case 2:
                try {
                    Intent settingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    settingsIntent.addFlags(67108864);
                    activity.startActivityForResult(settingsIntent, 314);
                    activity.handler.removeMessages(7);
                    Message statusMsg = activity.handler.obtainMessage(7);
                    statusMsg.arg1 = 1;
                    activity.handler.sendMessageDelayed(statusMsg, 500);
                    FirstStartActivity.onUsageAccessRequested(activity);
                    activity.handler.removeMessages(5);
                    Message permMsg = activity.handler.obtainMessage(5);
                    activity.handler.sendMessageDelayed(permMsg, 1000);
                } catch (Exception e) {
                    Message settingsMsg = activity.handler.obtainMessage(2);
                    activity.handler.sendMessage(settingsMsg);
                    // On failure the poll is cancelled. dialogMode 1 shows the grant dialog (8),
                    // and other modes continue to main (1).
                    activity.handler.removeMessages(5);
                    if (FirstStartActivity.dialogMode != 1) {
                        activity.handler.removeMessages(1);
                        Message mainMsg = activity.handler.obtainMessage(1);
                        activity.handler.sendMessage(mainMsg);
                    } else {
                        activity.handler.removeMessages(8);
                        Message catchMsg = activity.handler.obtainMessage(8);
                        catchMsg.arg1 = 1;
                        activity.handler.sendMessage(catchMsg);
                    }
                }
                // The permission dialog is dismissed either way.
                if (activity.permissionDialog != null && activity.permissionDialog.isShowing()) {
                    activity.permissionDialog.dismiss();
                    FirstStartActivity.dismissPermissionDialog(activity);
                }
                break;
            default:
        }
    }
}
