/*
 * Talks to a separate helper package, called the assistant here, that runs beside this app. It
 * resolves that package's name, asks the package's content provider which permissions are still
 * missing, and launches its permission request activity for the missing ones. It also shows a
 * dialog with an opt-out checkbox when the assistant's reported status is null or invalid. The
 * package name is worked out once into a static field and saved in preferences, and later calls
 * reuse it. The static flags vmChangeFlag and packageChecked are read from preferences on first
 * use, and every change to them is written back there.
 */
package com.galtenor.kxqp.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.brabezo.home.grid.CustomDialogFactory;
import com.galtenor.kxqp.top.R;

import app.manage.ClonedAppManager;
import prefs.SharedPrefsUtil;

/**
 * @Description: 查询、授权助手权限
 */
public class AssistantPermissions {

    /**
     * Cached copy of the sundry_config flag change_assistants_vm_flag. It stays null until
     * scheduleAssistantUpdate reads it, and it is set true once the assistant reports a valid
     * package and uid. queryAssistantInfo receives 0 when it is true and 1 when it is false.
     */
    private static Boolean vmChangeFlag;
    /**
     * Cached copy of assistant_package_name_has_check. It stays null until setAssistantPackageName
     * reads it, and only verifyAssistantPackage sets it true, after a name match or a passed
     * check.
     */
    private static Boolean packageChecked;
    /**
     * Holds the association dialog that was last built, so a second call does not show another one
     * while it is visible. It is cleared on dismiss only when a DismissListener was given.
     */
    private static Dialog assistDialog;
    /**
     * Holds the resolved assistant package name, which is this app's package name plus either
     * .assist or .b32. It is empty until getAssistant32PackageName fills it, and from then on it
     * is kept for the life of the process.
     */
    private static String assistantPackage32;

    public static void checkAssistantAsync(Context context, DismissListener dismissListener) {
        queryAssistantStatus(context, dismissListener);
    }

    /**
     * 查询助手状态结果回调
     */
    public static void onAssistantStatusResult(Bundle bundle, Context context, DismissListener dismissListener) {
        checkAssistantStatus(bundle, context, dismissListener);
    }

    /**
     * 本地快速检测,异部查询
     */
    public static Bundle checkAssistantPermission(Context context, String name, DismissListener dismissListener) {
        // Without the assistant there is nothing to ask, so this returns an empty bundle. Callers
        // can tell that apart from the null returned when the provider call throws.
        if (!isAssistantInstalled(context)) {
            return new Bundle();
        }
        try {
            // name is a semicolon-separated list of permissions. getNoPermissionStatus reads the
            // returned bundle as one boolean per permission name.
            Bundle bundle = context.getContentResolver()
                    .call(buildProviderUri(context), "check_permissions", name, null);
            new StringBuilder().append("checkAssistantPermission: bundle = ").append(bundle);
            if (bundle != null) {
                String permissionStatus = getNoPermissionStatus(context, name, bundle);
                new StringBuilder().append("checkAssistantPermission: stringBuilder = ").append(permissionStatus);
                // The request activity is launched only when at least one permission is missing.
                // It gets the missing list in its trailing-semicolon form.
                if (!TextUtils.isEmpty(permissionStatus)) {
                    requestPermissions(context, permissionStatus);
                }
            }
            // The status check is scheduled whenever the call did not throw, even when the
            // provider returned null.
            scheduleAssistantUpdate(context, dismissListener);
            return bundle;
        } catch (Throwable e) {
            e.printStackTrace();
            new StringBuilder().append("checkAssistantPermission: exception = ").append(e.getMessage());
        }
        // Any failure returns null, including an unknown provider authority.
        return null;
    }

    /**
     * 异步检查助手状态
     */
    private static void scheduleAssistantUpdate(Context context, DismissListener dismissListener) {
        // Nothing is scheduled until AppBaseHelper reports that it is initialised. The flag is
        // read from preferences only on the first call and then kept in vmChangeFlag.
        if (AppBaseHelper.isInitialized()) {
            if (null == vmChangeFlag) {
                vmChangeFlag = SharedPrefsUtil.getBoolean(context, "sundry_config", "change_assistants_vm_flag", false);
            }
            ThreadUtil.runOnWorker(new AssistantCheckTask(context, dismissListener));
        }
    }

    public static boolean isAssistantInstalled(Context context) {
        String pkg = getAssistant32PackageName(context);
        boolean result = ApkParser.isAppInstalled(context, pkg);
        // When the assistant is missing, the AssociationStart opt-out is set back to false, so
        // showAssociationDialog can appear again. The stored default is true, so the write happens
        // only when the stored value is not already false.
        if (!result && SharedPrefsUtil.getBoolean(context, "permission_config", "AssociationStart", true)) {
            SharedPrefsUtil.putBoolean(context, "permission_config", "AssociationStart", false);
        }
        return result;
    }

    /**
     * 查询助手安装包
     */
    private static void updateAssistantPackageName(Context context, String pkg) {
        // 如果为空,则不保存
        if (TextUtils.isEmpty(pkg)) {
            // An empty name is neither saved nor verified.
            return;
        }

        // 新版助手包名
        if (pkg.endsWith(".assist")) {
            // A name ending in .assist is taken as it is and sent on for verification.
            setAssistantPackageName(context, pkg);
            return;
        }

        // 旧有扩展包名
        if (ApkParser.isAppInstalled(context, pkg)) {
            // A legacy name whose package is still installed is kept, and it is neither saved
            // again nor verified.
            return;
        }

        // 未安装则回退到新版助手包名
        assistantPackage32 = context.getPackageName() + ".assist";
        SharedPrefsUtil.putString(context, "assistant_config", "assistant_package_name_32", assistantPackage32);
        setAssistantPackageName(context, assistantPackage32);
    }

    /**
     * 获取32位助手包名
     */
    public static String getAssistant32PackageName(Context context) {
        new StringBuilder().append("getAssistant32PackageName: mPkg32 = ").append(assistantPackage32);
        // The name is looked up first in memory, then in the assistant_config preference, and last
        // from a default. Every call then runs updateAssistantPackageName, so an uninstalled .b32
        // name is swapped for .assist and verification may be queued on any call.
        if (TextUtils.isEmpty(assistantPackage32)) {
            String pkg = SharedPrefsUtil.getString(context, "assistant_config", "assistant_package_name_32", "");
            if (TextUtils.isEmpty(pkg)) {
                // 按照新老用户加载名称
                if (NewUserVersion.isNewUserVersion(context)) {
                    // New users always get the .assist name. Existing users keep .b32 only if that
                    // package is installed, and otherwise get .assist. The choice is saved, so it
                    // stays fixed on later launches.
                    assistantPackage32 = context.getPackageName() + ".assist";
                } else {
                    assistantPackage32 = context.getPackageName() + (ApkParser.isAppInstalled(context, context.getPackageName() + ".b32") ? ".b32" : ".assist");
                }
                SharedPrefsUtil.putString(context, "assistant_config", "assistant_package_name_32", assistantPackage32);
            } else {
                assistantPackage32 = pkg;
            }
        }

        // 检测名称
        updateAssistantPackageName(context, assistantPackage32);
        return assistantPackage32;
    }

    private static Uri buildProviderUri(Context context) {
        // The authority joins the current assistant package name and the provider class name with
        // a colon, so it follows whatever name is resolved at call time.
        return Uri.parse("content://" + getAssistant32PackageName(context) + ":com.galtenor.kxqp.provider.ConnectProvider");
    }

    /**
     * 获取需要申请的权限
     */
    public static String getNoPermissionStatus(Context context, String name, Bundle bundle) {
        // Returns an empty string when the assistant is absent, and checkAssistantPermission
        // treats that the same as nothing missing.
        if (!isAssistantInstalled(context)) {
            return "";
        }

        // Each name is read from the bundle as a boolean, and a key that is absent reads as false,
        // so it counts as missing. Example: name "A;B" with bundle {A=true} gives "B;". A
        // non-empty result always ends with a semicolon.
        String[] split = name.split(";");
        StringBuilder builder = new StringBuilder();

        boolean permissionStatus; // 有true/false两种状态
        for (int i = 0; i < split.length; i++) {
            permissionStatus = bundle.getBoolean(split[i]);
            new StringBuilder().append("getNoPermissionStatus: permissionStatus ").append(permissionStatus)
                    .append(", ").append(split[i]);
            if (!permissionStatus) {
                builder.append(split[i]);
                builder.append(";");
            }
        }

        return builder.toString();
    }

    /**
     * 生成权限请求Intent
     */
    private static Intent buildPermissionRequestIntent(Context context) {
        final String assistantPackageName = getAssistant32PackageName(context);
        Intent intent;
        // A .assist package is reached through an implicit action, this app's package name plus
        // .PERMISSION.REQUEST. A legacy package is reached through an explicit component. In both
        // cases setPackage limits the intent to the assistant package.
        if (assistantPackageName.endsWith(".assist")) {
            intent = new Intent(context.getPackageName() + ".PERMISSION.REQUEST");
        } else {
            intent = new Intent();
            ComponentName component = new ComponentName(getAssistant32PackageName(context),
                    "com.galtenor.kxqp.ui.PermissionRequestActivity");
            intent.setComponent(component);
        }
        intent.setPackage(assistantPackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 非Activity上下文启动需要
        return intent;
    }

    /**
     * 获取初始要申请的权限
     */
    public static String getRequiredPermissions(Context context) {
        // Passing null as the package leaves out the conditional GET_ACCOUNTS entry.
        return buildPermissionList(context, null);
    }

    /**
     * 获取额外要申请的权限
     */
    public static String buildPermissionList(Context context, String pkgName) {
        StringBuilder sb = new StringBuilder();

        // The storage write permission is added only below SDK 33. Entries are joined by
        // semicolons with no trailing separator. Example: on SDK 30 the result is the full
        // manifest names of WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE and ACCESS_FINE_LOCATION.
        if (!SdkVersionChecks.isAtLeastSdk33()) {
            sb.append(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            sb.append(";");
        }

        sb.append(Manifest.permission.READ_PHONE_STATE);
        sb.append(";");

        sb.append(Manifest.permission.ACCESS_FINE_LOCATION);

        // chrome request GET_ACCOUNTS permission
        if (!TextUtils.isEmpty(pkgName) && pkgName.contains("com.android.chrome")) {
            // if phone sdk version is >= 28
            boolean sdkVersion = Build.VERSION.SDK_INT >= 28;
            // GET_ACCOUNTS is added only when the device and this app's target SDK are both at
            // least 28.
            boolean targetSdkVersion = context.getApplicationInfo().targetSdkVersion >= 28;
            if (sdkVersion && targetSdkVersion) {
                sb.append(";");
                sb.append(Manifest.permission.GET_ACCOUNTS);
            }
        }

        return sb.toString();
    }

    /**
     * A null bundle, or one with an empty assistant.pkg or an assistant.uid of zero or less, shows
     * the association dialog. A valid bundle sets change_assistants_vm_flag true the first time,
     * so later queries pass 0 instead of 1 to queryAssistantInfo.
     */
    private static void checkAssistantStatus(
            Bundle assistantInfo,
            Context context,
            DismissListener dismissListener) {
        new StringBuilder().append("checkAssistantStatus: assistantInfo = ").append(assistantInfo)
                .append(" mChange = ").append(vmChangeFlag);
        if (assistantInfo == null) {
            showAssociationDialog(context, dismissListener);
        } else {
            String version = assistantInfo.getString("version");
            String masterPkg = assistantInfo.getString("master.pkg");
            String masterAbi = assistantInfo.getString("master.abi");
            int masterUid = assistantInfo.getInt("master.uid");
            String assistantPkg = assistantInfo.getString("assistant.pkg");
            String assistantBit = assistantInfo.getString("assistant.abi");
            int assistantUid = assistantInfo.getInt("assistant.uid");
            new StringBuilder().append("checkAssistantStatus: ").append(assistantInfo).append("\n\t").append(version)
                    .append("\n\t").append(masterPkg).append("\n\t").append(masterAbi).append("\n\t").append(masterUid)
                    .append("\n\t").append(assistantPkg).append("\n\t").append(assistantBit).append("\n\t")
                    .append(assistantUid);

            // 助手信息无效时弹出提示
            if (TextUtils.isEmpty(assistantPkg) || assistantUid <= 0) {
                showAssociationDialog(context, dismissListener);
            } else {
                if (!vmChangeFlag) {
                    SharedPrefsUtil.putBoolean(context, "sundry_config", "change_assistants_vm_flag", true);
                    vmChangeFlag = true;
                }
            }
        }
    }

    /**
     * 查询助手状态
     */
    private static void queryAssistantStatus(Context context, DismissListener dismissListener) {
        // The query runs on the calling thread. Its result, which may be null, is passed to
        // AssistantStatusTask on the UI thread. The argument is 0 once a valid assistant has been
        // seen and 1 before that.
        Bundle assistantInfo = ClonedAppManager.getInstance().queryAssistantInfo(vmChangeFlag ? 0 : 1);
        ThreadUtil.runOnUiThread(new AssistantStatusTask(assistantInfo, context, dismissListener));
    }

    /**
     * 验证助手包名
     */
    private static void verifyAssistantPackage(Context context, String pkg) {
        // Runs in the background, queued by setAssistantPackageName. It initialises AppBaseHelper
        // itself if needed, and does nothing if that still fails.
        if (!AppBaseHelper.isInitialized()) {
            AppBaseHelper.initialize(context);
        }

        if (AppBaseHelper.isInitialized()) {
            // A name equal to the one ClonedAppManager already reports counts as verified without
            // a check. Otherwise checkAssistant decides, and a failed check leaves the flag false,
            // so the next setAssistantPackageName queues another attempt.
            if (TextUtils.equals(ClonedAppManager.getInstance().getAssistantPackageName(), pkg)) {
                packageChecked = true;
                SharedPrefsUtil.putBoolean(context, "assistant_config", "assistant_package_name_has_check", true);
            } else {
                final boolean result = ClonedAppManager.getInstance().checkAssistant(pkg, 1);
                new StringBuilder().append("getAssistant32PackageName: mPkg32 = ").append(pkg).append(" result = ")
                        .append(result);

                // 只有验证成功才更新校验结果
                if (result) {
                    packageChecked = true;
                    SharedPrefsUtil.putBoolean(context, "assistant_config", "assistant_package_name_has_check", true);
                }
            }
        }
    }

    /**
     * 记录复选框状态
     */
    private static void setCheckedFlag(boolean[] checked, boolean aBoolean) {
        new StringBuilder().append("onCheckedChanged: ").append(aBoolean);
        checked[0] = aBoolean;
    }

    /**
     * Calls the listener and clears assistDialog only when a listener was given. A ticked checkbox
     * stores AssociationStart as true, so showAssociationDialog then returns without showing until
     * isAssistantInstalled finds the assistant missing.
     */
    private static void onDialogDismiss(
            DismissListener dismissListener,
            boolean[] checked,
            Context context,
            DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss();
            assistDialog = null;
        }

        if (checked[0]) {
            SharedPrefsUtil.putBoolean(context, "permission_config", "AssociationStart", true);
        }
    }

    /**
     * 进行一次预开启
     */
    public static void preStartAssistant(Context context) {
        if (!isAssistantInstalled(context)) {
            return;
        }

        try {
            // Launches the same request activity with only the preStart extra. A launch failure,
            // such as no matching activity, is caught and printed.
            Intent intent = buildPermissionRequestIntent(context);
            intent.putExtra("preStart", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback run when the association dialog is dismissed, before the checkbox choice is saved.
     */
    public interface DismissListener {

        void onDismiss();
    }

    /**
     * 请求权限
     */
    public static void requestPermissions(Context context, String list) {
        if (!isAssistantInstalled(context)) {
            return;
        }

        try {
            // list is passed on unchanged as the request_permissions extra, for example in the
            // semicolon form built by getNoPermissionStatus.
            Intent intent = buildPermissionRequestIntent(context);
            intent.putExtra("request_permissions", list);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues verifyAssistantPackage only while the cached has-check flag is false. Once it is
     * true, no name is ever checked again, including a name that changes later.
     */
    private static void setAssistantPackageName(Context context, String pkg) {
        new StringBuilder().append("setAssistantPackageName: pkg = ").append(pkg);
        if (null == packageChecked) {
            packageChecked = SharedPrefsUtil.getBoolean(context, "assistant_config", "assistant_package_name_has_check", false);
        }

        // 验证是否为助手包名
        if (!packageChecked) {
            ThreadUtil.runInBackground(() -> verifyAssistantPackage(context, pkg));
        }
    }

    /**
     * 强制展示提示
     */
    public static boolean showAssociationDialog(Context context, DismissListener dismissListener) {
        // Returns false without showing when the user has opted out. Returns true when a dialog is
        // already visible or a new one was shown. Returns false when the context is not an
        // Activity that is still running.
        final boolean showDialog = SharedPrefsUtil.getBoolean(context, "permission_config", "AssociationStart", false);
        new StringBuilder().append("showDialogForAssociationStart: ").append(showDialog);
        if (showDialog) {
            return false;
        }

        // 获取文本
        String content = ResourceUtils.getStringById(context, R.string.other_assistance_prop); // 多语言
        // The localized format string receives a fixed display name.
        content = String.format(content, "2Accounts Assist");

        // 弹窗
        if (assistDialog != null && assistDialog.isShowing()) {
            return true;
        }

        // 采用引用数组方式回调记录勾选状态
        final boolean[] checked = {false};
        assistDialog = new CustomDialogFactory.Params()
                .setContent(content)
                .setContentLeftAligned(true)
                .setHideLeftButton(true)
                .setRightText(context.getString(R.string.i_know))
                .setButtonCallback(new CustomDialogFactory.ButtonCallback() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setShowCheckbox(true)
                .setCheckCallback(aBoolean -> setCheckedFlag(checked, aBoolean))
                .build(context);
        // Showing needs an Activity that is not finishing. Otherwise the built dialog stays in
        // assistDialog but is never shown, and false is returned.
        if (null != assistDialog && !assistDialog.isShowing() && context instanceof Activity
                && !((Activity) context).isFinishing()) {
            assistDialog.setCanceledOnTouchOutside(false);
            assistDialog.show();
            // The dismiss listener is attached after show() and holds the checkbox array, so the
            // choice is read at dismiss time.
            assistDialog.setOnDismissListener(new DialogDismissListener(dismissListener, checked, context));
            return true;
        }
        return false;
    }

    /**
     * Public route into onDialogDismiss that takes the same shared checkbox array.
     */
    public static void handleDismiss(
            DismissListener dismissListener,
            boolean[] checked,
            Context context,
            DialogInterface dialog) {
        onDialogDismiss(dismissListener, checked, context, dialog);
    }

    public static Bundle uninstallApp(Context context) {
        // Checks installation directly, so unlike isAssistantInstalled it does not change
        // AssociationStart.
        boolean installed = ApkParser.isAppInstalled(context, getAssistant32PackageName(context));
        new StringBuilder().append("uninstallApp: installed = ").append(installed);
        if (!installed) {
            return new Bundle();
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = buildProviderUri(context);
            Bundle inBundle = new Bundle();
            // Asks the assistant provider to run uninstall_app for a fixed semicolon-separated
            // list of three packages, with uid 1000. The result is the provider's bundle, or null
            // if the call throws.
            inBundle.putString("pkgNameList",
                    "com.facebook.orca;com.facebook.katana;com.instagram.android");
            inBundle.putInt("uid", 1000);
            return contentResolver.call(uri, "uninstall_app", null, inBundle);
        } catch (Throwable e) {
            e.printStackTrace();
            new StringBuilder().append("uninstallApp: ").append(e.getMessage());
        }
        return null;
    }

}
