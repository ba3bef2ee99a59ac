package com.galtenor.kxqp.ui;

import android.view.View;

/**
 * Buttons for the usage, exit and permission dialogs, selected by action.
 */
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
                if (activity.usageDialog != null && activity.usageDialog.isShowing()) {
                    activity.usageDialog.dismiss();
                    FirstStartActivity.dismissUsageDialog(activity);
                }
                // Action 0 closes the usage dialog and continues to main without opening settings,
                // then records the request.
                activity.proceedToMain();
                FirstStartActivity.onUsageAccessRequested(activity);
                break;
            case 1:
                // Action 1 only dismisses the exit dialog, and the activity stays open.
                if (activity.exitDialog != null && activity.exitDialog.isShowing()) {
                    activity.exitDialog.dismiss();
                    FirstStartActivity.dismissExitDialog(activity);
                }
                break;
            case 2:
                // Action 2 finishes the activity and closes the permission dialog.
                activity.finish();
                if (activity.permissionDialog != null && activity.permissionDialog.isShowing()) {
                    activity.permissionDialog.dismiss();
                    FirstStartActivity.dismissPermissionDialog(activity);
                }
                break;
        }
    }
}
