/*
 * Handles three dialog buttons selected by the action code. Codes 0 and 2 open the usage-access
 * settings screen; code 1 finishes the activity and closes the stand dialog. After opening
 * settings, codes 0 and 2 show the usage note 500 ms later with code 7, mark usage as ignored and
 * start the one-second code 5 poll. They dismiss their own dialog whether opening settings worked
 * or not. On failure both post code 2. Code 0 then posts code 1, and code 2 posts either code 1 or
 * code 8.
 */
package com.galtenor.kxqp.ui;

import android.content.Intent;
import android.os.Message;
import android.view.View;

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
                    Intent settingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    settingsIntent.addFlags(67108864);
                    activity.startActivityForResult(settingsIntent, 314);
                    // Pending code 7 is cleared first, so repeated clicks show the note once, 500
                    // ms after the latest click.
                    activity.msgHandler.removeMessages(7);
                    Message statusMsg = activity.msgHandler.obtainMessage(7);
                    statusMsg.arg1 = 1;
                    activity.msgHandler.sendMessageDelayed(statusMsg, 500);
                    FirstStartActivity.markUseIgnored(activity);
                    // Code 5 is posted with arg1 0, so a grant outside the permission flow does
                    // not submit the checked apps on its own.
                    activity.msgHandler.removeMessages(5);
                    Message permMsg = activity.msgHandler.obtainMessage(5);
                    activity.msgHandler.sendMessageDelayed(permMsg, 1000);
                } catch (Exception e) {
                    Message settingsMsg = activity.msgHandler.obtainMessage(2);
                    activity.msgHandler.sendMessage(settingsMsg);
                    // Any queued code 1 is removed, so a single exit step stays pending.
                    activity.msgHandler.removeMessages(1);
                    Message mainMsg = activity.msgHandler.obtainMessage(1);
                    activity.msgHandler.sendMessage(mainMsg);
                }
                // Runs after both the try and catch paths, so the tip dialog closes even when
                // settings did not open.
                if (activity.tipDialog != null && activity.tipDialog.isShowing()) {
                    activity.tipDialog.dismiss();
                    FirstStartActivity.clearTipDialog(activity);
                }
                break;
            case 1:
                // The activity is finished first, and the dialog is dismissed afterward only if it
                // is still showing.
                activity.finish();
                if (activity.standDialog != null && activity.standDialog.isShowing()) {
                    activity.standDialog.dismiss();
                    FirstStartActivity.clearStandDialog(activity);
                }
                break;
            case 2:
                try {
                    Intent settingsIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    settingsIntent.addFlags(67108864);
                    activity.startActivityForResult(settingsIntent, 314);
                    activity.msgHandler.removeMessages(7);
                    Message statusMsg = activity.msgHandler.obtainMessage(7);
                    statusMsg.arg1 = 1;
                    activity.msgHandler.sendMessageDelayed(statusMsg, 500);
                    FirstStartActivity.markUseIgnored(activity);
                    activity.msgHandler.removeMessages(5);
                    Message permMsg = activity.msgHandler.obtainMessage(5);
                    activity.msgHandler.sendMessageDelayed(permMsg, 1000);
                } catch (Exception e) {
                    Message settingsMsg = activity.msgHandler.obtainMessage(2);
                    activity.msgHandler.sendMessage(settingsMsg);
                    // Unlike action 0, this failure path also cancels any pending code 5 poll.
                    activity.msgHandler.removeMessages(5);
                    // Example: appOpsResult 0 posts code 1, and appOpsResult 1 posts code 8 with
                    // arg1 1 to show the stand dialog.
                    if (FirstStartActivity.appOpsResult != 1) {
                        activity.msgHandler.removeMessages(1);
                        Message mainMsg = activity.msgHandler.obtainMessage(1);
                        activity.msgHandler.sendMessage(mainMsg);
                    } else {
                        activity.msgHandler.removeMessages(8);
                        Message catchMsg = activity.msgHandler.obtainMessage(8);
                        catchMsg.arg1 = 1;
                        activity.msgHandler.sendMessage(catchMsg);
                    }
                }
                if (activity.permSettingDialog != null && activity.permSettingDialog.isShowing()) {
                    activity.permSettingDialog.dismiss();
                    FirstStartActivity.clearPermSettingDialog(activity);
                }
                break;
            default:
        }
    }
}
