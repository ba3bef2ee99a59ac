/*
 * Decides whether an app may start now or whether the user must first get the 32-bit assistant
 * package, and shows the prompt for the latter. checkCanStartOrInstall asks AbiUtil whether the
 * assistant is installed. If it is not, prepareB32Install checks the app, resets its per-user
 * "pkg_list_for_b64" flags and routes to showInstallDialog, which builds a one-button dialog
 * through CustomDialogFactory. The static sourceId tags each event with id 98000 that is reported
 * on show, on the download tap and on a dismiss without that tap. A one-element clicked array,
 * shared by the button callback and the dismiss path, tells those last two cases apart.
 */
package com.brabezo.home.grid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.AbiUtil;
import com.galtenor.kxqp.util.AssistantPermissions;
import com.galtenor.kxqp.util.ApkParser;

import java.util.Map;

import analytics.Analytics;

import app.analytics.AppLauncher;
import app.analytics.GameShortcutManager;

import app.manage.AppInfo;
import app.manage.AppStoreHelper;
import app.manage.DismissHandler;

import prefs.SharedPrefsUtil;
import event.EventBuilder;

/**
 * B32位安装提示弹窗工具类
 */
public class B32InstallHelper {

    /**
     * Set to true when the user taps the download button; nothing in this class sets it back.
     */
    private static boolean downloading;
    /**
     * Copied into the source id of each 98000 event this class reports, so it must hold the wanted
     * value before a dialog is shown.
     */
    public static int sourceId;

    private B32InstallHelper() {
    }

    private static B32InstallHelper instance;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Public route to handleDismiss. It takes the same clicked array that showInstallDialog shares
     * with its download button.
     */
    public static void onDialogDismissed(boolean[] clicked, Context context, DismissCallback dismissCallback, DialogInterface dialog) {
        handleDismiss(clicked, context, dismissCallback, dialog);
    }
    static void setDownloading(boolean downloading){
        B32InstallHelper.downloading = downloading;
    }
    public static B32InstallHelper getInstance() {
        if (instance == null) {
            instance = new B32InstallHelper();
        }
        return instance;
    }

    /**
     * 该方法内部不适合添加功能代码。应当直接使用{@link AbiUtil#isInstalled(Context, String)}
     */
    @Deprecated
    public static boolean isInstalled(Context context, String packageName) {
        return AbiUtil.isInstalled(context, packageName);
    }

    private static Map buildParams(AppInfo appInfo) {
        return new PackageInfoMap(appInfo);
    }

    /**
     * clicked[0] stays false unless the download button ran, so a close by any other route is
     * reported as a cancel event (type 3). The dismiss callback then runs in both cases when it is
     * non-null.
     */
    private static void handleDismiss(boolean[] clicked, Context context, DismissCallback dismissCallback, DialogInterface dialog) {
        if (!clicked[0]) {
            EventBuilder.getInstance().newEvent().setDescription("取消").setEventId(98000).setSourceId(sourceId).setType(3).build().report(context);
        }

        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    /**
     * Returns false when the app is a 32-bit apk, after resetting its flags and showing the
     * install dialog, and true otherwise, meaning the caller may go on and start it. The loop
     * writes totalUserCount + 1 keys: with 2 users it sets pkg_0, pkg_1 and pkg_2 to false, where
     * pkg is the package name.
     */
    private boolean prepareB32Install(Context context, @NonNull AppInfo appInfo, DismissCallback dismissCallback) {
        boolean b32Flag = GameShortcutManager.isB32Apk(context, appInfo.getPackageName());
        if (b32Flag) {
            int totalUserCount=AppLauncher.getUserCount(context);
            for(int i=0;i<totalUserCount+1;i++){
                SharedPrefsUtil.putBoolean(context,"pkg_list_for_b64", appInfo.getPackageName() + "_" + i,false);
            }
            installB32(context, appInfo, dismissCallback);
            return false;
        }
        return true;
    }

    public static void installB32(Context context, @NonNull AppInfo appInfo, DismissCallback dismissCallback) {
        showInstallDialog(context, appInfo, null, dismissCallback);
    }

    /**
     * A null or empty title falls back to the need_install_b32 text with the assistant name filled
     * in. Only the right button is visible, and CustomDialogFactory wires that button to
     * onNegative, so onNegative holds the download action while onPositive only closes the dialog.
     */
    public static void showInstallDialog(Context context, @Nullable AppInfo appInfo,
                                         String title, DismissCallback dismissCallback) {
        String format = String.format(context.getString(R.string.need_install_b32), "2Accounts Assist");
        if (TextUtils.isEmpty(title)) {
            title = format;
        }
        String cancel = context.getString(R.string.install_b32_cancel);
        String download = context.getString(R.string.install_b32_download);

        // An array rather than a local boolean, so the anonymous callback can set it and the
        // dismiss path can read the same value.
        final boolean[] clicked = {false};

        Dialog dialog = new CustomDialogFactory
                .Params()
                .setContent(title)
                .setHideLeftButton(true)
                .setRightText(download)
                .setButtonCallback(new CustomDialogFactory.ButtonCallback() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        // Set before dismiss(), so the flag already holds true by the time any
                        // dismiss listener reads it.
                        clicked[0] = true;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        AppStoreHelper.openStore(context, AssistantPermissions.getAssistant32PackageName(context));
                        EventBuilder.getInstance().newEvent().setDescription("跳转下载").setEventId(98000).setSourceId(sourceId).setType(2).build().report(context);
                        setDownloading(true);
                    }
                })
                .build(context);
        // createDialog yields null for a null context, empty content, a failed inflate or a
        // finishing Activity; in those cases nothing is shown or reported.
        if (dialog == null) {
            return;
        }
        if (!dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            EventBuilder.getInstance().newEvent().setDescription("弹窗展示").setEventId(98000).setSourceId(sourceId).setType(1).build().report(context);
            // The parameter map comes from a lambda; with a null appInfo the PackageInfoMap stays
            // empty.
            Analytics.logEventWithParams("da_show_32b_popup", () -> buildParams(appInfo));
            // DismissHandler receives the same clicked array that the download button writes.
            dialog.setOnDismissListener(new DismissHandler(clicked, context, dismissCallback));
        }
    }

    /**
     * 是否存在.b64后缀的安装包
     */
    public static boolean hasB64Package(Context context) {
        return ApkParser.isPackageInstalled(context, context.getPackageName() + ".b64");
    }

    /**
     * Runs the same check without a dismiss callback.
     */
    public void checkCanStart(Context context,  @NonNull AppInfo appInfo,  final ReadyCallback readyCallback) {
        checkCanStartOrInstall(context,appInfo,readyCallback,null);
    }

    /**
     * 应用启动前校验，需要安装32位辅助包时弹窗提示，否则直接回调readyCallback
     * @param context
     * @param appInfo
     * @param dismissCallback 安装提示弹窗关闭时回调
     */
    public void checkCanStartOrInstall(Context context, @NonNull AppInfo appInfo, final ReadyCallback readyCallback, DismissCallback dismissCallback) {
        // If the 32-bit assistant package is installed, the app is ready. Otherwise it is ready only when it is not
        // a b32 apk. In that case no dialog is shown.
        boolean b32Flag = isInstalled(context, AssistantPermissions.getAssistant32PackageName(context));
        // The assistant is missing here. readyCallback fires only when prepareB32Install found an
        // app that is not a 32-bit apk. For a 32-bit apk the dialog is shown instead and
        // readyCallback is not called from this method.
        if (!b32Flag) {
            boolean needInstallB32 = prepareB32Install(context, appInfo, dismissCallback);
            if (needInstallB32) {
                if (readyCallback != null) {
                    readyCallback.onReady();
                }
            }
        } else {
            if (readyCallback != null) {
                readyCallback.onReady();
            }
        }
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface DismissCallback {
        void onDismiss();
    }

}
