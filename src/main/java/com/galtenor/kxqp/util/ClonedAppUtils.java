/*
 * Removes a cloned app and what is tied to it: its stored record, notification, lock, installed
 * copy, on-disk resources, zone, launcher shortcuts and stored shortcut priority. showDeleteDialog
 * routes a confirm tap to onDeleteConfirmed, which calls removeClonedApp, logs the package in
 * preferences and reports an analytics event; deleteClonedApp enters the same path with no list or
 * callback. removeClonedApp takes one of two branches: arm64 apps are handed to a companion
 * package by an activity intent and the method returns early, while other apps are uninstalled
 * locally and their files deleted through removeGameRes or removeGamePlugins.
 * updateShortcutPriority keeps a ';'-separated list of 'pkg:priority:flag' entries in the
 * 'shortcutinfo' preferences.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtenor.kxqp.ShortCutActivity;
import com.galtenor.kxqp.top.R;
import com.brabezo.home.grid.AppGridAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import analytics.Analytics;

import app.analytics.AppLauncher;
import app.analytics.GameShortcutManager;
import app.analytics.VersionManager;

import app.manage.AppEntry;
import app.manage.AppInfo;
import app.manage.AppListCallback;
import app.manage.ClonedAppManager;
import app.manage.LockAppManager;

import download.DownloadManager;

import zone.ZoneHost;

public class ClonedAppUtils {

    /**
     * Passes no list or callback, so removeFromList does nothing and the ZoneAdapter zone-release
     * step in removeClonedApp is skipped.
     */
    public static void deleteClonedApp(@NonNull Context context, @NonNull AppInfo appInfo) {
        removeClonedApp(context, null, null, appInfo);
    }

    /**
     * The list and UI are updated before the uninstall call, so in the ZoneAdapter case the
     * emptiness check near the end sees the list with this app already taken out.
     */
    public static void removeClonedApp(@NonNull Context context,
                                       @Nullable AppListCallback callback,
                                       @Nullable List<AppInfo> list,
                                       @NonNull AppInfo appInfo) {
        // Drops the stored record, then cancels the notification whose id is the game id parsed as
        // an int; a non-numeric game id throws NumberFormatException here, before any other
        // cleanup runs.
        AppRecordStore.getInstance(context)
                .remove(appInfo.getUid(), appInfo.getPackageName());

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(Integer.parseInt(appInfo.getGameId()));

        LockAppManager.INSTANCE.unlockApp(
                context,
                appInfo
        );

        // arm64 clones are handled by the package named after this app's package plus '.b64': the
        // local list is updated, then that package's activity is started with type 3 and the path,
        // package and uid, and any failure to start it, such as ActivityNotFoundException, is
        // swallowed.
        if (appInfo.isArm64()) {
            VersionManager.getInstance()
                    .removeFromAppListFile2(appInfo.getPackageName(), appInfo.getUid(), true);

            removeFromList(context, callback, list, appInfo);

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName() + ".b64",
                    "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
            intent.setPackage(context.getPackageName() + ".b64");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 3);
            intent.putExtra("path", appInfo.getPath());
            intent.putExtra("pkg", appInfo.getPackageName());
            intent.putExtra("uid", appInfo.getUid());
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                //ignore
            }

            // Only on this branch is shortcut removal gated on a shortcut existing under the bare
            // app name; createShortcut then checks again under its own zone-specific title.
            if (GameShortcutManager.hasShortcut(
                    context,
                    appInfo.getAppName())) {
                createShortcut(context, appInfo);
            }

            FilePathUtil.sendUpdateBroadcast(context, appInfo.getUid());

            // Returns before the local uninstall, file cleanup, zone release and priority update
            // below, so none of them run for arm64 apps.
            return;
        }

        removeFromList(context, callback, list, appInfo);

        VersionManager versionManager = VersionManager.getInstance();
        ObbUtil obbUtil = ObbUtil.INSTANCE;
        boolean singleZone = false;
        // singleZone stays false unless the path is in the cache dir or an OBB exists for the
        // package, and then becomes true only if exactly one zone holds the package; e.g. zones 0
        // and 3 both holding it stop the count at 2, giving false.
        if (obbUtil.isInCacheDir(context, appInfo.getPath())
                || obbUtil.hasObbForPackage(context, appInfo.getPackageName())) {
            // count the zones holding this package, stopping at two
            int zoneCount = 0;
            for (Integer zoneId : ClonedAppManager.getInstance().getZoneIds()) {
                if (ClonedAppManager.getInstance().getPackageInfo(zoneId, appInfo.getPackageName(), 128) != null) {
                    zoneCount++;
                }
                if (zoneCount == 2) {
                    break;
                }
            }
            singleZone = zoneCount == 1;
        }

        // The flag is 0 for a single-zone app and 65536 otherwise, including every app that
        // skipped the zone count above.
        AppLauncher.getInstance()
                .uninstallApp(
                        context,
                        appInfo.getPackageName(),
                        singleZone ? 0 : 65536,
                        appInfo.getUid()
                );

        versionManager.removeGlistByLib(appInfo.getGameId(),
                appInfo.getPackageName(),
                appInfo.getUid()
        );

        // Cache-dir apps and apps outside managed paths only lose their plugin directory;
        // managed-path apps go through removeGameRes, which also deletes the APK, its config and
        // any partial download.
        if (ObbUtil.INSTANCE.isInCacheDir(context, appInfo.getPath())) {
            removeGamePlugins(context, appInfo);
        } else {
            if (ApkPathUtil.isManagedPath(appInfo.getPath())) {
                removeGameRes(context, appInfo);
            } else {
                removeGamePlugins(context, appInfo);
            }
        }

        // Only a ZoneAdapter caller can release the zone: when no list was given, the zone's
        // remaining apps are fetched for this uid, and an empty result releases the zone on a
        // worker thread and clears its data.
        if (callback instanceof ZoneHost.ZoneAdapter) {
            if (list == null)
                list = DownloadManager.getInstance(context).getAppList(-1, appInfo.getUid());

            if (list.isEmpty()) {
                ThreadUtil.runOnWorker(() -> releaseZone(appInfo));
                ZoneUtil.clearZoneData(context, appInfo.getUid());
            }
        }

        // Both titles are tried: createShortcut checks for a shortcut under the zone-specific
        // title, removeShortcut checks under the bare app name, and each broadcasts the launcher's
        // uninstall action.
        createShortcut(context, appInfo);
        removeShortcut(context, appInfo);

        // Opcode 2 takes this game id out of the stored priority list and renumbers the remaining
        // entries from 0.
        updateShortcutPriority(context,
                appInfo.getGameId(),
                2
        );

        // When deletion started from the shortcut screen, that activity is finished because the
        // app it opens has been removed.
        if (context instanceof ShortCutActivity) {
            ((ShortCutActivity) context).finish();
        }

        AssetPacksUtil.INSTANCE.removeAssetPacks(context,appInfo.getUid(),appInfo.getPackageName());
    }

    /**
     * Broadcasts the launcher's UNINSTALL_SHORTCUT action for this clone's title when such a
     * shortcut exists; uid 0 uses the app name plus the 'mate' string, uid n uses the name, a
     * space and n+1, so uid 2 of 'Game' gives 'Game 3'.
     */
    public static void createShortcut(Context context, AppInfo app){
        String title;
        if(app.getUid() == 0){
            title = app.getAppName() + context.getString(R.string.mate);
        }else{
            title = app.getAppName() + " " + (app.getUid() + 1);
        }

        boolean addShortCut = GameShortcutManager.hasShortcut(context, title);
        if(addShortCut) {
            try{
                Intent addShortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");//删除
                // 快捷名称
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);


                addShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // 快捷方式的动作
                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                //1.  启动app返回重新开始
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The target intent carries the clone's game id, path, package and uid and points
                // at ShortCutActivity; any exception while building or sending the broadcast is
                // ignored.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                shortcutIntent.putExtra("gameid", app.getGameId());
                shortcutIntent.putExtra("savePath", app.getPath());
                shortcutIntent.putExtra("gamelib", app.getPackageName());
                shortcutIntent.putExtra("user", app.getUid());
                shortcutIntent.setClass(context, ShortCutActivity.class);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                context.sendBroadcast(addShortcutIntent);
            }catch (Exception exception){
                //ignore
            }
        }
    }

    private static void releaseZone(AppInfo appInfo) {
        ClonedAppManager.getInstance().releaseZone(appInfo.getUid());
    }

    /**
     * Deletes on an IO thread. The children of a directory are deleted before the directory.
     */
    public static void deleteFileAsync(File mApk) {
        ThreadUtil.runOnIo(()->deleteFile(mApk));
    }

    /**
     * Recurses depth-first: a plain file is deleted directly, a directory has each child removed
     * before itself; listFiles returns null for a missing or unreadable path, which then only gets
     * a delete attempt, and failed deletes are not reported.
     */
    private static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        File[] files = file.listFiles();
        if (files != null) {
            for (File childFile : files) {
                deleteFile(childFile);
            }
        }
        file.delete();
    }

    /**
     * The dialog is sized to the whole screen and shown only when context is an Activity that is
     * not finishing; with any other context it is built but never shown.
     */
    public static void showDeleteDialog(@NonNull Context context,
                                        @NonNull AppListCallback callback,
                                        @NonNull List<AppInfo> list,
                                        @NonNull AppInfo appInfo) {
        Dialog dialog = new Dialog(context, R.style.pay_custom_dialog_theme);
        ViewGroup view = (ViewGroup) ResourceUtils.inflateLayout(context, R.layout.ly_deleapp_dialog);
        dialog.setContentView(view);

        view.findViewById(R.id.ll_dialog).setBackgroundResource(R.drawable.dr_border_dialog);
        // Confirm dismisses the dialog and runs the full removal; cancel only dismisses.
        view.findViewById(R.id.bt_sure).setOnClickListener(
                clickView -> onDeleteConfirmed(
                        dialog,
                        context,
                        callback,
                        list,
                        appInfo,
                        clickView
                )
        );
        view.findViewById(R.id.bt_cancel).setOnClickListener(
                clickView -> onDeleteCancelled(dialog, clickView)
        );

        view.setBackgroundColor(Color.TRANSPARENT);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();

            // Width and height come from the default display's size in pixels.
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int screenHeight = wm.getDefaultDisplay().getHeight();

            params.width = screenWidth;
            params.height = screenHeight;
            window.setAttributes(params);
        }

        if (!dialog.isShowing()) {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Supplies the delete event's parameters: area, package name, zone uid and clone name.
     */
    private static Map buildDeleteReport(AppListCallback callback, AppInfo appInfo) {
        return new DeleteEventParams(callback, appInfo);
    }

    /**
     * @param view   删除的点击事件
     */
    private static void onDeleteConfirmed(Dialog dialog,
                                   Context context,
                                   AppListCallback callback,
                                   List<AppInfo> list,
                                   AppInfo appInfo,
                                   View view) {

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        removeClonedApp(
                context,
                callback,
                list,
                appInfo
        );

        // Appends the deleted package to the 'delepak' string in 'deleRomm' preferences, separated
        // by ' :'; e.g. stored 'com.a' plus 'com.b' becomes 'com.a :com.b', and an empty value
        // just takes the package name.
        SharedPreferences shareprefer = context.getSharedPreferences("deleRomm", Context.MODE_PRIVATE);
        String downPak = shareprefer.getString("delepak", "");

        if (!TextUtils.isEmpty(downPak)) {
            downPak += " :";
        }
        shareprefer.edit().putString("delepak", downPak + appInfo.getPackageName()).apply();

        // Reached only when removeClonedApp returned without throwing.
        Analytics.reportEvent("da_delete_cloned_app_success", () -> buildDeleteReport(callback, appInfo));
    }

    private static void onDeleteCancelled(Dialog dialog, View view) {
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Callback for filterAppList. It returns null because Unit has no value to carry.
     */
    private static Unit finishDelete(AppListCallback callback, List<AppEntry> list) {
        // Replaces the grid's contents with the filtered entries before the callback refreshes.
        AppGridAdapter.replaceAll(list);
        callback.onRefresh();
        return null;
    }

    /**
     * 移除游戏plugin
     */
    public static void removeGamePlugins(Context context, AppInfo appInfo) {
        // The path is the data dir plus '/gameplugins/', a uid folder only when uid > 0, then the
        // package; e.g. uid 2 and 'com.x' give '.../gameplugins/2/com.x', uid 0 gives
        // '.../gameplugins/com.x'. Deletion runs on the IO thread and may still be running when
        // this returns.
        File dexFile = new File(
                DialogUtil.getDataDirPath(context)
                        + "/gameplugins/"
                        + (appInfo.getUid() > 0 ? (appInfo.getUid() + "/") : "")
                        + appInfo.getPackageName()
        );
        if (dexFile.exists()) {
            deleteFileAsync(dexFile);
        }
    }

    /**
     * 移除游戏插件+dex
     */
    public static void removeGameRes(Context context, AppInfo appInfo) {
        // Paths starting with '/data/' keep their config under the data dir plus the owner package
        // name, others under a hidden folder named after the owner package on external storage;
        // either way the file is '<base>config/<package>.cfg'.
        String plugPath = appInfo.getPath();
        String mDataPath = DialogUtil.getDataDirPath(context)
                + VersionManager.getInstance().getOwnerPackageName();
        //在data目录是放在data/data下面，其他目录放在SD卡目录/.getOwnerPackageName()下
        String dexPath = plugPath.startsWith("/data/") ?
                mDataPath + "/game_res/3rd/"
                : Environment.getExternalStorageDirectory().toString() + "/." +
                VersionManager.getInstance().getOwnerPackageName() + "/game_res/3rd/";

        File configFile = new File(dexPath + "config/" + appInfo.getPackageName() + ".cfg");
        if (configFile.exists()) {
            configFile.delete();
        }
        // The '.dload' file beside the APK path is removed as well.
        File downloadFile = new File(plugPath + ".dload");
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        // The APK itself is deleted only under a managed path, while the config and '.dload' files
        // are removed whatever the path.
        if (ApkPathUtil.isManagedPath(plugPath)) {
            File apkFile = new File(plugPath);
            if (apkFile.exists()) {
                apkFile.delete();
            }
        }

        // Same plugin directory as removeGamePlugins, deleted asynchronously.
        File dexFile = new File(
                DialogUtil.getDataDirPath(context)
                        + "/gameplugins/"
                        + (appInfo.getUid() > 0 ? (appInfo.getUid() + "/") : "")
                        + appInfo.getPackageName()
        );

        if (dexFile.exists()) {
            deleteFileAsync(dexFile);
        }
    }

    /**
     * Builds the same zone-specific title as createShortcut, but only acts when a shortcut exists
     * under the bare app name, and its target intent carries no extras.
     */
    private static void removeShortcut(Context context, AppInfo app) {
        String title;
        if (app.getUid() == 0) {
            title = app.getAppName() + context.getString(R.string.mate);
        } else {
            title = app.getAppName() + " " + (app.getUid() + 1);
        }

        boolean addShortCut = GameShortcutManager.hasShortcut(context, app.getAppName());
        if (addShortCut) {
            try {
                Intent addShortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");//删除
                // 快捷名称
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);


                addShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // 快捷方式的动作
                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                //1.  启动app返回重新开始
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

                shortcutIntent.setClass(context, ShortCutActivity.class);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                context.sendBroadcast(addShortcutIntent);
            } catch (Exception exception) {
                //ignore
            }
        }
    }

    private static void removeFromList(Context context,
                                       @Nullable AppListCallback callback,
                                       @Nullable List<AppInfo> list,
                                       AppInfo appInfo) {
        // Nothing is removed or refreshed unless both a callback and a list are given.
        if (callback == null || list == null)
            return;

        list.remove(appInfo);
        // A non-private grid whose list just became empty is refilled through filterAppList, whose
        // result reaches finishDelete; onRefresh below runs in every case as well.
        if (callback instanceof AppGridAdapter) {
            AppGridAdapter gridAdapter = (AppGridAdapter) callback;
            if (!gridAdapter.privateMode && list.isEmpty()) {
                AppListHelper.filterAppList(
                        context,
                        list,
                        filtered -> finishDelete(callback, filtered)
                );
            }
        }

        callback.onRefresh();

        // Notifies the block helper of the uid and package that changed.
        WhatsAppBlockUtil.INSTANCE.onPackageChanged(
                appInfo.getUid(),
                appInfo.getPackageName()
        );
    }

    /**
     * An empty or null pkg, or an opcode other than 1 to 3, leaves the stored list untouched.
     */
    public static void updateShortcutPriority(Context context, String pkg, int opcode) {

        if (pkg == null || pkg.length() == 0) {
            return;
        }
        //update display priority of shortcut
        //opcode: 1 = increase priority of current pkg, 2 = adust other pkgs, 3 = reset top flag of current pkg
        final String KEY_SHORTCUTGAMELIST_PRIORITY = "pref_key_shortcut_game_list_priority";
        final String CONTENT_SPLITTER = ":";
        final String NEXT_SPLITTER = ";";
        final String SPF_FILE_NAME = "shortcutinfo";

        final int OPCODE_INCREASE_PRIORITY = 1;
        final int OPCODE_ADJUST_PRIORITY = 2;
        final int OPCODE_DECREASE_PRIORITY = 3;
        SharedPreferences sp = context.getSharedPreferences(SPF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        switch (opcode) {
            // Moves pkg to the front as 'pkg:0:1' and renumbers every other entry from 1 in
            // ascending order of old priority, keeping its flag; e.g. 'a:0:1;b:1:0' with pkg 'b'
            // becomes 'b:0:1;a:1:1'.
            case OPCODE_INCREASE_PRIORITY: {
                String packageList = sp.getString(KEY_SHORTCUTGAMELIST_PRIORITY, null);
                StringBuilder sbUpdateStr = new StringBuilder();
                String[] updateStr = new String[1];
                if (packageList != null && packageList.length() > 0) {
                    String[] splitStr = packageList.split(NEXT_SPLITTER);
                    updateStr = new String[splitStr.length + 1];
                    int index = 1;
                    // A selection sort: each pass takes the remaining entry with the lowest
                    // priority, ties going to the earlier one, and blanks it; passes equal the
                    // entry count, and updateStr, one longer, has room because index starts at 1.
                    for (int i = 1; i < splitStr.length + 1; i++) {
                        boolean match = false;

                        int indexTmp = -1;
                        String strTmp = null;
                        int priority = 999;
                        for (int j = 0; j < splitStr.length; j++) {
                            if (splitStr[j].length() > 0) {
                                String[] splitStrTmp = splitStr[j].split(CONTENT_SPLITTER);
                                // Entries without exactly three fields are skipped and so dropped,
                                // and priorities of 999 or more never beat the starting value and
                                // are dropped too; a non-numeric priority makes Integer.parseInt
                                // throw out of this method.
                                if (splitStrTmp.length != 3) {
                                    continue;
                                }
                                // pkg is blanked and skipped, so on that pass every other entry
                                // competes for the slot.
                                if (splitStrTmp[0].equals(pkg)) {
                                    match = true;

                                    splitStr[j] = "";
                                    continue;
                                } else if (Integer.parseInt(splitStrTmp[1]) < priority) {
                                    strTmp = splitStrTmp[0] + CONTENT_SPLITTER + index + CONTENT_SPLITTER + splitStrTmp[2];
                                    priority = Integer.parseInt(splitStrTmp[1]);
                                    indexTmp = j;
                                }
                            }
                        }

                        if (strTmp != null && strTmp.length() > 0) {
                            updateStr[index++] = strTmp;
                            if (indexTmp >= 0) {
                                splitStr[indexTmp] = "";
                            }
                        }
                    }
                }

                // Slot 0 is left free by the loop and filled here, so pkg comes first even when it
                // was absent or the list was empty.
                updateStr[0] = pkg + CONTENT_SPLITTER + 0 + CONTENT_SPLITTER + 1; //the highest

                // Null or empty slots, left by dropped entries or unused passes, are skipped while
                // joining.
                for (int i = 0; i < updateStr.length; i++) {
                    if (updateStr[i] == null || updateStr[i].length() <= 0) {
                        continue;
                    }

                    if (sbUpdateStr.length() > 0) {
                        sbUpdateStr.append(NEXT_SPLITTER);
                    }
                    sbUpdateStr.append(updateStr[i]);
                }
                editor.putString(KEY_SHORTCUTGAMELIST_PRIORITY, sbUpdateStr.toString());
                // commit() writes synchronously on the calling thread.
                editor.commit();
                break;
            }
            // Same selection sort as opcode 1 but numbering from 0 with no reserved slot, so pkg
            // is removed; e.g. 'a:0:1;b:1:0;c:2:0' with pkg 'a' becomes 'b:0:0;c:1:0'. The result
            // is written even when pkg was absent.
            case OPCODE_ADJUST_PRIORITY: {
                String packageList = sp.getString(KEY_SHORTCUTGAMELIST_PRIORITY, null);
                StringBuilder sbUpdateStr = new StringBuilder();
                String[] updateStr = new String[1];
                if (packageList != null && packageList.length() > 0) {
                    String[] splitStr = packageList.split(NEXT_SPLITTER);
                    updateStr = new String[splitStr.length + 1];
                    int index = 0;
                    for (int i = 0; i < splitStr.length; i++) {
                        boolean match = false;

                        int indexTmp = -1;
                        String strTmp = null;
                        int priority = 999;
                        for (int j = 0; j < splitStr.length; j++) {
                            if (splitStr[j].length() > 0) {
                                String[] splitStrTmp = splitStr[j].split(CONTENT_SPLITTER);
                                if (splitStrTmp.length != 3) {
                                    continue;
                                }
                                if (splitStrTmp[0].equals(pkg)) {
                                    match = true;

                                    splitStr[j] = "";
                                    continue;
                                } else if (Integer.parseInt(splitStrTmp[1]) < priority) {
                                    strTmp = splitStrTmp[0] + CONTENT_SPLITTER + index + CONTENT_SPLITTER + splitStrTmp[2];
                                    priority = Integer.parseInt(splitStrTmp[1]);
                                    indexTmp = j;
                                }
                            }
                        }

                        if (strTmp != null && strTmp.length() > 0) {
                            updateStr[index++] = strTmp;
                            if (indexTmp >= 0) {
                                splitStr[indexTmp] = "";
                            }
                        }
                    }
                }

                for (int i = 0; i < updateStr.length; i++) {
                    if (updateStr[i] == null || updateStr[i].length() <= 0) {
                        continue;
                    }

                    if (sbUpdateStr.length() > 0) {
                        sbUpdateStr.append(NEXT_SPLITTER);
                    }
                    sbUpdateStr.append(updateStr[i]);
                }
                editor.putString(KEY_SHORTCUTGAMELIST_PRIORITY, sbUpdateStr.toString());
                editor.commit();
                break;
            }
            // Sets pkg's flag to 0, keeping its priority, and writes only if that flag was '1';
            // e.g. 'a:0:1;b:1:0' with pkg 'a' stores 'a:0:0;b:1:0'. Malformed entries are left out
            // of the rewritten string.
            case OPCODE_DECREASE_PRIORITY: {
                String packageList = sp.getString(KEY_SHORTCUTGAMELIST_PRIORITY, null);
                StringBuilder sbUpdateStr = new StringBuilder();
                boolean isCurrentIncluded = false;
                if (packageList != null && packageList.length() > 0) {
                    String[] splitStr = packageList.split(NEXT_SPLITTER);
                    for (int i = 0; i < splitStr.length; i++) {
                        if (splitStr[i].length() > 0) {
                            String[] splitStrTmp = splitStr[i].split(CONTENT_SPLITTER);
                            if (splitStrTmp.length != 3) {
                                continue;
                            }
                            if (splitStrTmp[0].equals(pkg)) {
                                if ("1".equals(splitStrTmp[2])) {
                                    isCurrentIncluded = true;
                                }
                                splitStr[i] = splitStrTmp[0] + CONTENT_SPLITTER + splitStrTmp[1] + CONTENT_SPLITTER + 0;
                            }

                            if (sbUpdateStr.length() > 0) {
                                sbUpdateStr.append(NEXT_SPLITTER);
                            }
                            sbUpdateStr.append(splitStr[i]);
                        }
                    }
                }

                if (isCurrentIncluded) {
                    editor.putString(KEY_SHORTCUTGAMELIST_PRIORITY, sbUpdateStr.toString());
                    editor.commit();
                }
                break;
            }
            default:
                break;
        }
    }
}
