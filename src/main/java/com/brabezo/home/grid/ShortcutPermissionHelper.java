/*
 * Shows the shortcut-permission prompt and opens the settings screen where that permission is
 * granted. showShortcutDialog builds a CustomDialogFactory dialog in one of two modes and keeps
 * the newest one in currentDialog. It stores the user's "don't remind" choice in the permissionSp
 * preferences, which also block later prompts. The checkbox result passes through the static
 * checkedFlag, which is reset each time a dialog is built and read when the left button is tapped.
 */
package com.brabezo.home.grid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.DialogUtil;

import device.DeviceUtils;

import analytics.Analytics;

import app.manage.LauncherPermissions;
import app.manage.PermissionInfo;

public class ShortcutPermissionHelper {

    private static Dialog currentDialog;

    private static Boolean checkedFlag;

    static Boolean getCheckedFlag() {
        return checkedFlag;
    }

    public static void launchShortcutSettings(Context context) {
        // The key is brand and model joined by "_", lower-cased, with spaces removed; brand "Foo"
        // and model "Bar 2" give "foo_bar2".
        String deviceInfo = (DeviceUtils.getBrand() + "_" + DeviceUtils.getModel()).trim().toLowerCase().replace(" ", "");
        PermissionInfo permissionInfo = LauncherPermissions.getPermissionConfig(deviceInfo);
        // A device-specific permission screen is used only when a config exists and its activity
        // is found in that package; otherwise the app's own details page in system settings opens.
        // NEW_TASK lets a non-Activity context start either one, and launch failures are only
        // logged.
        if (permissionInfo != null
                && LauncherPermissions.isActivityInPackage(context, permissionInfo.getPermissionPackage(), permissionInfo.getActivity())) {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(permissionInfo.getPermissionPackage(), permissionInfo.getActivity());
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void setCheckedFlag(boolean aBoolean) {
        checkedFlag = aBoolean;
    }

    /**
     * 展示权限弹窗
     *
     * @param context Context，为Activity时可在首次提示中关闭该页面
     * @param type 所在步骤：1.快速快捷方式开启提示弹窗 其他.跳权限提示
     * @param action 行为标识：不为空时上报da_create_shortcut_failed、da_create_shortcut_success用于标记统计
     */
    public static void showShortcutDialog(Context context, int type, String action) {
        if (DialogUtil.isInvalidContext(context)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("permissionSp", Context.MODE_PRIVATE);
        // Once the user has confirmed with the box ticked, no prompt appears again until the key
        // is removed.
        if (sharedPreferences.getBoolean("not_remind", false)) {
            return;
        }
        // Reset so a tick from a previous dialog cannot carry over; this also keeps getCheckedFlag
        // non-null when it is unboxed on click.
        ShortcutPermissionHelper.setCheckedFlag(false);
        String title = context.getString(R.string.hint);
        String content = "";
        String leftText = "";
        String rightText = "";
        boolean hideLeft;

        // Type 1 is the first-notice mode, with one button and no checkbox; any other type shows
        // both buttons and the checkbox.
        if (type == 1) {
            hideLeft = true;
        } else {
            hideLeft = false;
        }
        if (hideLeft) {
            content = context.getString(R.string.shortcut_first_notice);
            rightText = context.getString(R.string.goto_desktop);
        } else {
            content = context.getString(R.string.shortcut_permission);
            leftText = context.getString(R.string.has_started);
            rightText = context.getString(R.string.go_started);
        }

        // Any dialog still showing is closed first, so only one prompt is visible and
        // currentDialog points at the newest.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean finalHideLeft = hideLeft;
        currentDialog = new CustomDialogFactory
                .Params()
                .setTitle(title)
                .setContent(content)
                .setContentLeftAligned(true)
                .setHideLeftButton(hideLeft)
                .setLeftText(leftText)
                .setRightText(rightText)
                .setButtonCallback(new CustomDialogFactory.ButtonCallback() { //左右点击事件
                    // The left button saves not_remind when the box is ticked and removes it
                    // otherwise, then closes the dialog. It logs the success event only in
                    // two-button mode with a non-empty action.
                    @Override
                    public void onPositive(Dialog dialog) {
                        if (dialog == null || !dialog.isShowing()) {
                            return;
                        }
                        if (ShortcutPermissionHelper.getCheckedFlag()) {
                            sharedPreferences.edit().putBoolean("not_remind", true).apply();
                        } else {
                            sharedPreferences.edit().remove("not_remind").apply();
                        }
                        dialog.dismiss();
                        if (!finalHideLeft && !TextUtils.isEmpty(action)) {
                            Analytics.logEvent("da_create_shortcut_success");
                        }
                    }

                    // In type 1 with an Activity, the right button records isHome, closes the
                    // dialog and finishes that Activity; with a non-Activity context the dialog
                    // stays open. In the other mode it opens the settings screen before closing
                    // and logs the failure event when action is set.
                    @Override
                    public void onNegative(Dialog dialog) {
                        if (dialog == null || !dialog.isShowing()) {
                            return;
                        }
                        if (type == 1) {
                            boolean result = context instanceof Activity;
                            if (result) {
                                sharedPreferences.edit().putBoolean("isHome", true).apply();
                                dialog.dismiss();
                                ((Activity) context).finish();
                            }
                        } else {
                            launchShortcutSettings(context);
                            dialog.dismiss();
                            if (!TextUtils.isEmpty(action)) {
                                Analytics.logEvent("da_create_shortcut_failed");
                            }
                        }
                    }
                })
                .setShowCheckbox(!hideLeft)
                .setCheckCallback(hideLeft ? null : aBoolean -> ShortcutPermissionHelper.setCheckedFlag(aBoolean))
                .build(context);
        // build can return null, as createDialog describes, and then nothing is shown; touches
        // outside the dialog do not close it.
        if (currentDialog != null && !currentDialog.isShowing()) {
            currentDialog.setCanceledOnTouchOutside(false);
            DialogUtil.showDialog(currentDialog);
        }
    }
}
