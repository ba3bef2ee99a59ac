/*
 * Handles button clicks in three FirstStartActivity dialogs, with the action code given at
 * construction: 0 for the tip dialog, 1 for the stand dialog and 2 for the permission-setting
 * dialog. Each case dismisses its dialog only if it is showing and then clears the activity's
 * reference to it.
 */
package com.galtenor.kxqp.ui;

import android.view.View;

final class DialogButtonListener implements android.view.View.OnClickListener {

    private final FirstStartActivity activity;

    private final int action;

    DialogButtonListener(FirstStartActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                if (activity.tipDialog != null && activity.tipDialog.isShowing()) {
                    activity.tipDialog.dismiss();
                    FirstStartActivity.clearTipDialog(activity);
                }
                // Code 0 submits the checked apps and marks usage as ignored even when the tip
                // dialog was not showing.
                activity.submitCheckedApps();
                FirstStartActivity.markUseIgnored(activity);
                break;
            case 1:
                if (activity.standDialog != null && activity.standDialog.isShowing()) {
                    activity.standDialog.dismiss();
                    FirstStartActivity.clearStandDialog(activity);
                }
                break;
            case 2:
                // Code 2 finishes the activity before it dismisses the dialog.
                activity.finish();
                if (activity.permSettingDialog != null && activity.permSettingDialog.isShowing()) {
                    activity.permSettingDialog.dismiss();
                    FirstStartActivity.clearPermSettingDialog(activity);
                }
                break;
        }
    }
}
