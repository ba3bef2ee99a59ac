package com.app.client.helper;

import android.app.Activity;
import android.app.AlertDialog;

import com.galtenor.kxqp.top.R;

/** The dialogs PRActivity shows before a permission request: OK, cancel (also back) or skip. */
public class PermissionDialogHelper {
    public interface PermissionDialogCallback {
        void onConfirm();

        void onCancel();

        void onSkip();
    }

    /** Why the permissions are needed, before they are asked for. */
    public static void showRequestDialog(Activity activity, PermissionRequest request, PermissionDialogCallback callback) {
        show(activity, R.string.permission_dialog_message1, R.string.ok, callback);
    }

    /** Leads to the app's settings page. */
    public static void showSettingsDialog(Activity activity, PermissionRequest request, PermissionDialogCallback callback) {
        show(activity, R.string.permission_dialog_message2, R.string.permission_dialog_btn_jump, callback);
    }

    private static void show(Activity activity, int message, int confirm, PermissionDialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(message)
                .setPositiveButton(confirm, (d, w) -> callback.onConfirm())
                .setNegativeButton(R.string.permission_dialog_btn_cancel, (d, w) -> callback.onCancel())
                .setNeutralButton(R.string.permission_dialog_btn_cancel1, (d, w) -> callback.onSkip())
                .setOnCancelListener(d -> callback.onCancel())
                .show();
    }
}
