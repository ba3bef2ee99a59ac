/*
 * Places, detects and records home-screen shortcuts for apps the host launches, registers
 * companion and social-login apps with AppLauncher, and starts hosted apps. On API 26 and later,
 * detection reads ShortcutManager's pinned shortcuts. Before that, queryAuthoritiesByPermission
 * resolves launcher content-provider authorities from a static map built lazily from every
 * installed package, and each authority's favorites table is scanned for a matching title whose
 * intent contains "lbExtra", the extra that addShortcut puts into its launch intent. A
 * SharedPreferences time stamp per app name is the fallback when no launcher provider answers. The
 * instance methods addShortcut and getLbcorePid read appContext, so initContext must first be
 * called on the object from getInstance.
 */
package app.analytics;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.ShortCutActivity;
import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.AbiUtil;
import com.galtenor.kxqp.util.AppBaseHelper;
import com.galtenor.kxqp.util.ApkParser;
import com.galtenor.kxqp.util.ApkPathUtil;
import com.galtenor.kxqp.util.AssistantPermissions;
import com.galtenor.kxqp.util.DialogUtil;
import com.galtenor.kxqp.util.IconLoader;
import com.galtenor.kxqp.util.PackageUpdateChecker;
import com.brabezo.home.grid.B32InstallHelper;
import app.manage.AppInfo;
import prefs.SharedPrefsUtil;
import analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most helpers are static and need only a Context; the single instance carries the application
 * context and the VersionManager used by the instance methods.
 */
public class GameShortcutManager extends AppBaseHelper {
    /**
     * Maps a provider read or write permission to the authorities of the installed providers it
     * guards. It is filled from all installed packages on the first lookup, and is not rebuilt
     * while it holds any entry, so providers installed after that are not seen.
     */
    private static Map<String, List<String>> authorityCache = new HashMap<>();

    // 用到的google play游戏包名
    public static final String[] googlePackages = {"com.google.android.wearable.app", "com.google.android.wearable.app.cn", "com.google.android.play.games", "com.android.vending"};
    // Facebook、Twitter、Evernote、微信、QQ的登录Activity名
    public static final String[] loginActivities = {"com.facebook.FacebookActivity", "com.twitter.sdk.android.core.identity.OAuthActivity", "com.evernote.client.android.login.EvernoteLoginActivity", ".wxapi.WXEntryActivity", "com.tencent.tauth.AuthActivity"};
    // Facebook、Twitter、Evernote、微信、QQ的包名
    public static final String[] socialPackages = {"com.facebook.katana", "com.twitter.android", "com.evernote", "com.tencent.mm", "com.tencent.mobileqq"};
    // 社交及 Google 相关应用的包名
    public static final String[] shareTargetPackages = {"com.facebook.katana", "com.twitter.android", "com.evernote", "com.tencent.mm", "com.tencent.mobileqq", "com.google.android.wearable.app", "com.google.android.wearable.app.cn", "com.google.android.play.games", "com.android.chrome", "com.android.vending"};

    public static Map<String, Bitmap> iconCache = new HashMap<>();

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    public static GameShortcutManager instance;
    /**
     * Taken in the constructor; initContext passes it the first non-null context through init.
     */
    private final VersionManager gameManager;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private String currentPackage = null;

    // 是否初始化了
    private static boolean initialized = false;
    private static Map<String, Boolean> permissionCache = null;
    /**
     * Application context set once by initContext; it stays null until then.
     */
    private Context appContext = null;

    private GameShortcutManager() {
        gameManager = VersionManager.getInstance();
    }

    /**
     * 通过指定权限查询 Provider authority
     *
     * @param context
     * @param permission
     * @return
     */
    private static List<String> queryAuthoritiesByPermission(Context context, String permission) {
        // A null permission can never be a key, so the scan is skipped entirely.
        if (permission == null) {
            return null;
        }
        // The map is built only while empty. Example: two providers guarded by read permission P
        // with authorities a and b give P -> [a, b]; a provider whose read and write permission
        // are both P adds its authority to that list twice. If no provider declares any
        // permission, the map stays empty and the full scan repeats on every call.
        if (authorityCache == null || authorityCache.size() == 0) {
            authorityCache = new HashMap<>();
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packinfos = pm
                    .getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packinfos != null) {
                for (PackageInfo info : packinfos) {
                    ProviderInfo[] ps = info.providers;
                    if (ps != null) {
                        for (ProviderInfo provider : ps) {
                            if (provider != null) {
                                if (provider.readPermission != null) {
                                    if (!authorityCache.containsKey(provider.readPermission)) {
                                        List<String> authorities = new ArrayList<>();
                                        authorities.add(provider.authority);
                                        authorityCache.put(provider.readPermission, authorities);
                                    } else {
                                        List<String> authorities = authorityCache.get(provider.readPermission);
                                        if (authorities != null) {
                                            authorities.add(provider.authority);
                                            authorityCache.put(provider.readPermission, authorities);
                                        }
                                    }
                                }

                                if (provider.writePermission != null) {
                                    if (!authorityCache.containsKey(provider.writePermission)) {
                                        List<String> authorities = new ArrayList<>();
                                        authorities.add(provider.authority);
                                        authorityCache.put(provider.writePermission, authorities);
                                    } else {
                                        List<String> authorities = authorityCache.get(provider.writePermission);
                                        authorities.add(provider.authority);
                                        authorityCache.put(provider.writePermission, authorities);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A permission that no provider declares gives null rather than an empty list, and callers
        // take null as the signal to try their next permission.
        if (authorityCache == null || !authorityCache.containsKey(permission)) {
            return null;
        }
        return authorityCache.get(permission);
    }

    public static GameShortcutManager getInstance() {
        // Creates the instance on the first call; later calls return that same object.
        if (instance == null) {
            instance = new GameShortcutManager();
        }
        return instance;
    }


    /**
     * 判断是否添加过快捷方式
     *
     * @param context
     * @param appName 应用名称
     * @return
     */
    public static boolean hasShortcut(Context context, String appName) {
        ContentResolver cr = context.getContentResolver();
        // 不同的launcher的授权有所区别
        List<String> authorities = queryAuthoritiesByPermission(context, "com.android.launcher.permission.READ_SETTINGS");
        // The generic launcher read permission is tried first, then the write permission, then the
        // vendor list in getLauncherAuthorities, and only then the local record.
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = getLauncherAuthorities(context);
        }
        if (authorities == null) {
            // 兜底方案直接取本地数据
            return checkAndMarkShortcut(context, appName);
        }
        Uri CONTENT_URI = null;
        Cursor c = null;

        Log.d("GameUtil", "isAddShortCut authority:" + authorities);
        // Counts authorities whose query did not throw; the catch block decrements it, and the
        // final return uses it to choose between a plain false and the local fallback.
        int authoritySize = authorities.size();
        for (String authority : authorities) {
            // Each authority is read through its favorites table; a null projection returns every
            // column, including title and intent.
            CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
            try {
                c = cr.query(CONTENT_URI, null, null, null, null);
                if (c != null) {
                    // A row matches only when its title equals appName and its serialized intent
                    // contains "lbExtra" at an index above 0, which ties the shortcut to one
                    // created by addShortcut rather than any icon with the same label.
                    while (c.moveToNext()) {
                        String shortcutName = c.getString(c.getColumnIndex("title"));
                        String intent = c.getString(c.getColumnIndex("intent"));
                        if ((null != shortcutName) && (null != intent)) {
                            if ((shortcutName.equals(appName)) && (intent.indexOf("lbExtra") > 0)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("GameUtil", "isAddShortCut Exception:" + (--authoritySize));
            } finally {
                // The finally block closes the cursor on every path, including the early return
                // true from inside the loop.
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }

        // If at least one authority was queried without an exception, no match means false. Only
        // when every query threw (for example two authorities, both failing, count 2 -> 0) does
        // the local record decide, and that call also marks the name.
        return authoritySize > 0 ? false : checkAndMarkShortcut(context, appName);
    }

    /**
     * 根据本地记录判断是否添加过快捷方式，未记录时记下当前时间
     *
     * @param context
     * @param appName 应用名称
     * @return
     */
    public static boolean checkAndMarkShortcut(Context context, String appName) {
        // MODE_MULTI_PROCESS makes the file be re-read when it is opened, so a mark written by
        // another process of the app is seen.
        SharedPreferences sharedPreferences = context.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS);
        // The key is "shortcut" plus the app name; 0 is the default and means no record exists.
        long date = sharedPreferences.getLong("shortcut" + appName, 0);
        long currentTimeMillis = System.currentTimeMillis();

        // The first call for a name stores the current time and returns false; every later call
        // returns true. Example: the first call for "Game 2" records now and answers false, and
        // the second answers true, so calling this both checks and marks.
        if (date == 0) {
            // commit writes synchronously, so the mark is on disk before the method returns.
            sharedPreferences.edit().putLong("shortcut" + appName, currentTimeMillis).commit();
            return false;
        }
        return true;
    }

    /**
     * 根据应用包名判断应用是否已经安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;

        try {
            // getPackageInfo throws for an unknown package; the catch turns that, and any other
            // failure, into false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }

    /**
     * 根据包名检查相应应用是否包含相应的登陆登入
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean hasLoginActivity(Context context, String packageName, int index) {
        // Checks whether the game package itself declares the login activity at this index; index
        // must be below loginActivities.length, and it lines up with the same index in
        // socialPackages.
        return isActivityExists(context, packageName, loginActivities[index]);
    }


    public static boolean launchGame(Context context, AppInfo appInfo) {
        // Always asks for the pre-start step.
        return launchGameWithPreStart(context, appInfo, true);
    }

    public static boolean launchGameWithPreStart(Context context, AppInfo appInfo, boolean preStart) {
        if (appInfo == null) {
            return false;
        }
        // Tells AppLauncher whether the stored path is one of the app's own inner APKs.
        boolean isInnerApp = ApkPathUtil.isInnerApp(context, appInfo.getPath());
        // The return value of this addApp call is the method's result; the pre-start step below
        // does not change it.
        boolean ret = AppLauncher.getInstance().addApp(context, appInfo.getUid(), appInfo.getPackageName(),
                appInfo.getPath(), isInnerApp, true, preStart, false);

        // 预启动成功后记录，避免重复预启动
        if (!SharedPrefsUtil.getBoolean(context, "pkg_list_for_b64", appInfo.getPackageName() + "_preStart_" + appInfo.getUid(), false)) {
            // Pre-start runs at most once per package and uid: the flag key, for example
            // "com.x.game_preStart_1" in the "pkg_list_for_b64" store, is set only after preStart
            // succeeds, so a failed attempt is retried on the next launch.
            if (VersionManager.shouldPreStart(context, appInfo.getPackageName())) {
                boolean isOk = AppLauncher.getInstance().preStart(context, ApkParser.getApkPath(context, appInfo.getPackageName()), appInfo.getPackageName(), appInfo.getUid());
                if (isOk) {
                    SharedPrefsUtil.putBoolean(context, "pkg_list_for_b64", appInfo.getPackageName() + "_preStart_" + appInfo.getUid(), true);
                }
            }
        }

        return ret;
    }

    /**
     * 保存 Bitmap 到指定文件
     *
     * @param bm
     * @param picName
     */
    public static void saveBitmapToFile(Bitmap bm, String picName) {
        // A null bitmap or a null or empty path writes nothing.
        if (bm == null || picName == null || picName.length() == 0) {
            return;
        }

        File f = new File(picName);
        // The parent directories are created unless the path itself is an existing directory.
        if (!f.exists() || !f.isDirectory()) {
            f.getParentFile().mkdirs();
        }

        OutputStream out = null;
        try {
            // The file is overwritten as PNG; PNG is lossless, so the quality value has no effect.
            // Write failures are swallowed and the caller gets no signal.
            out = new FileOutputStream(picName);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 判断是否添加过桌面快捷方式
     *
     * @param context
     * @param appName
     * @return 0 已添加，1 无法判断，2 未添加
     */
    public static int getShortcutStatus(Context context, String appName) {
        // From API 26 only pinned shortcuts are consulted: a label equal to appName whose target
        // activity belongs to this app gives 0.
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
            // An empty pinned list gives 1, not 2, because it cannot be told apart from a launcher
            // that does not report pins.
            if (shortcuts.size() < 1) {
                return 1;
            }
            for (int i = 0; i < shortcuts.size(); i++) {
                Log.d("GameUtil", "shortcutStatus: shortcut" + i + "  " + shortcuts.get(i).getShortLabel());
                if (shortcuts.get(i).getShortLabel().toString().equals(appName)
                        && context.getPackageName().equals(shortcuts.get(i).getActivity().getPackageName())) {
                    return 0;
                }
            }
            // Shortcuts were listed but none matched, so the app is reported as not added.
            return 2;
        }
        // Below API 26 the same authority lookup as hasShortcut is used, but with no local
        // fallback.
        ContentResolver cr = context.getContentResolver();
        // 不同的launcher的授权有所区别
        List<String> authorities = queryAuthoritiesByPermission(context, "com.android.launcher.permission.READ_SETTINGS");
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = getLauncherAuthorities(context);
        }
        // No launcher provider was found, so the state cannot be decided.
        if (authorities == null) {
            return 1;
        }
        Uri CONTENT_URI = null;
        Cursor c = null;

        Log.d("GameUtil", "shortcutStatus authority:" + authorities);
        int authoritySize = authorities.size();
        for (String authority : authorities) {
            CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
            try {
                c = cr.query(CONTENT_URI, null, null, null, null);
                // The first authority whose query returns a cursor decides the answer: 0 on a
                // matching row, otherwise 2 once its rows are read. Later authorities are tried
                // only when a query returns null or throws.
                if (c != null) {
                    while (c.moveToNext()) {
                        String shortcutName = c.getString(c.getColumnIndex("title"));
                        String intent = c.getString(c.getColumnIndex("intent"));
                        if ((null != shortcutName) && (null != intent)) {
                            if ((shortcutName.equals(appName)) && (intent.indexOf("lbExtra") > 0)) {
                                return 0;
                            }
                        }
                    }
                    return 2;
                }
            } catch (Exception e) {
                Log.e("GameUtil", "shortcutStatus Exception:" + authoritySize);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }

        // Every authority failed or returned no cursor.
        return 1;
    }

    /**
     * 查找应用是否有指定的 Activity，即组件名称
     *
     * @param context
     * @param packageName  包名
     * @param activityName 要查找 Activity 的组件名称
     * @return
     */
    public static boolean isActivityExists(Context context, String packageName, String activityName) {
        if (context == null || packageName == null || activityName == null) {
            return false;
        }

        boolean activityExists = false;
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityName));
            // An explicit component resolves only if that package declares the activity; otherwise
            // resolveActivity returns null.
            activityExists = pm.resolveActivity(intent, 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One hard-coded package and activity pair is reported as present whatever resolution
        // returned.
        if ("com.instagram.android".equals(packageName) && "com.facebook.FacebookActivity".equals(activityName)) {
            activityExists = true;
        }

        Log.d("GameUtil", "activityExists: " + activityExists + ", " + packageName + ", " + activityName);
        return activityExists;
    }

    /**
     * 检查应用所在目录是否存在，如不存在则添加应用
     *
     * @param context
     * @param packageName 需要添加应用的包名
     */
    private void addAppInternal(Context context, String packageName, int user) {
        if (context == null || packageName == null) {
            return;
        }

        // For user 3 the path is basePath/gameplugins/3/<package>/PluginInfo; for user 0 the user
        // segment is dropped. Its existence is taken to mean the app was already added for that
        // user.
        String pluginDir = DialogUtil.getBasePath(context) + "/gameplugins/" + (user > 0 ? user + "/" : "") + packageName + "/PluginInfo";
        File file = new File(pluginDir);
        boolean exits = file.exists();
        Log.d("GameUtil", "addAppInternal: exits = " + exits + ", " + packageName + ", " + user);
        if (exits) {
            return;
        }

        // 根据应用所在 apk 包路径添加应用
        String path = getPackagePath(context, packageName);
        // Registers the package from its installed APK path for the given user.
        AppLauncher.getInstance().addApp(context, user, packageName, path, false, true, true, false);
    }

    /**
     * 检查应用是否可安装：B32 未安装且助手未安装时返回 true
     *
     * @param context
     * @param packageName 需要检查的应用包名
     * @return
     */
    public static boolean isAppInstallable(Context context, String packageName) {
        return !B32InstallHelper.isInstalled(context, packageName) && !AssistantPermissions.isAssistantInstalled(context);
    }

    /** An app whose installed APK carries only 32-bit native libraries. */
    public static boolean isB32Apk(Context context, String packageName) {
        int flags = AbiUtil.getAbiFlags(new File(ApkParser.getApkPath(context, packageName)));
        // A flags value of 0 returns false, so an APK with no recognized native libraries is not
        // counted.
        return flags != 0 && !AbiUtil.hasArm64(flags);
    }

    public static List<String> getLauncherAuthorities(Context context) {
        // Vendor launcher permissions are tried in fixed order, read then write for each launcher;
        // the first that any installed provider declares wins, and null is returned if none does.
        // After the first scan every lookup hits authorityCache.
        List<String> authorities = queryAuthoritiesByPermission(context, "com.huawei.launcher2.permission.READ_SETTINGS");
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.huawei.launcher2.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.huawei.launcher3.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.huawei.launcher3.permission.WRITE_SETTINGS");
        }

        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.htc.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.htc.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.google.android.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.google.android.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.sonyericsson.homescreen.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.sonyericsson.homescreen.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.dlauncher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.dlauncher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.mmsp.motoswitch.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.mmsp.motoswitch.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.dock.DesktopDock.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.motorola.dock.DesktopDock.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.oppo.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.oppo.launcher.permission.READ_SETTINGS");
        }

        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.qihoo360.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.qihoo360.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.aspire.mm.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.aspire.mm.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.lge.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.lge.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.thunderst.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.thunderst.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.ty.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.ty.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.mediatek.launcherplus.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.mediatek.launcherplus.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.baiqi.weather.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.baiqi.weather.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.fede.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.fede.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "mobi.SyndicateApps.ICS.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "mobi.SyndicateApps.ICS.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.s.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.s.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.lenovo.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.lenovo.launcher.permission.WRITE_SETTINGS");
        }

        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.huawei.android.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.huawei.android.launcher.permission.WRITE_SETTINGS");
        }

        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.bbk.launcher2.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.bbk.launcher2.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.teslacoilsw.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.teslacoilsw.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "cn.nubia.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "cn.nubia.launcher.permission.WRITE_SETTINGS");
        }

        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.mx.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.mx.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.apusapps.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.apusapps.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.apusapps.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.apusapps.launcher.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.tsf.shell.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.tsf.shell.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher2.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher2.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher3.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.android.launcher3.permission.WRITE_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.google.android.launcher.permission.READ_SETTINGS");
        }
        if (authorities == null) {
            authorities = queryAuthoritiesByPermission(context, "com.google.android.launcher.permission.WRITE_SETTINGS");
        }
        return authorities;
    }

    /**
     * 创建缩放后带圆角的 Bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap createScaledRoundIcon(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // The drawable is drawn to a bitmap at its own size before scaling.
        Bitmap icon = AppBaseHelper.drawableToBitmap(drawable);
        // 放大处理
        Matrix matrix = new Matrix();
        // Scales by 3 with filtering; a 48x48 icon becomes 144x144.
        matrix.postScale(3, 3);
        Bitmap scaleBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
        int w = icon.getWidth() * 3;
        int h = icon.getHeight() * 3;
        // A zero-sized source gives 0 here and the method returns null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Rect rect = new Rect(0, 0, w, h);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF rectF = new RectF(new Rect(0, 0, w, h));
        // Corner radius is a fifth of the width by integer division: 144 / 5 = 28, so 28.0f.
        final float roundPx = w / 5;

        // Clears the output to fully transparent so pixels outside the rounded shape stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // 先画圆角矩形，相当于模板
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // 在画一次要填充的图片，需设置画笔Xfermode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the icon is kept only where the black rounded rectangle drawn just before is
        // opaque, which cuts away the corners; the paint colour itself never shows.
        canvas.drawBitmap(scaleBitmap, new Rect(0, 0, w, h), rect, paint);
        return output;
    }

    /**
     * 根据应用的包名获取应用的apk包路径
     *
     * @param context     上下文
     * @param packageName 应用包名
     * @return apk包路径
     */
    @Deprecated
    public String getPackagePath(Context context, String packageName) {
        // Delegates to ApkParser.getApkPath.
        return ApkParser.getApkPath(context, packageName);
    }


    /**
     * <p>
     * Description: 获取当前使用的桌面
     *
     * @return
     */
    public String getHomeLauncherPackage(Context context) {
        // Resolves the default home screen activity with no flags.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resInfo = context
                .getPackageManager()
                .resolveActivity(home, 0);
        if (resInfo.activityInfo == null) {
            return "";
        }

        // When no default home is set, resolution gives a chooser activity from the "android"
        // package, which is reported as an empty string.
        if (resInfo.activityInfo.packageName.equals("android")) {
            return "";
        } else {
            // 桌面的包名
            return resInfo.activityInfo.packageName;
        }
    }

    public int getLbcorePid() {
        // Stays -1 when no matching process is running.
        int lbcorePid = -1;
        ActivityManager activityManager = (ActivityManager) appContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                // The first running process whose name ends with "<this package>:lbcore" supplies
                // the pid; it needs initContext to have set appContext.
                if (info.processName.endsWith(appContext.getPackageName() + ":lbcore")) {
                    lbcorePid = info.pid;
                    return lbcorePid;
                }
            }
        }

        return lbcorePid;
    }

    public GameShortcutManager initContext(Context context) {
        // Only the first non-null context is kept, and the VersionManager is initialized only
        // then; later calls change nothing and just return this for chaining.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
            gameManager.init(context);
        }
        return this;
    }


    /**
     * 新增 google play 相关应用
     *
     * @param context
     */

    public void addGoogleGames(Context context) {
        // User 0 is the default user, so its preference key carries no suffix.
        addGoogleGamesForUser(context, (int) 0);
    }

    public void addGoogleGamesForUser(Context context, int user) {
        String[] addGamesLib = googlePackages;
        // Added packages are kept as one comma-separated string per user: key "google_play_all"
        // for user 0, "google_play_all2" for user 2.
        String SHARED_PREFERENCE_NAME = "GoogleList";
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String saveString = preferences.getString("google_play_all" + (user > 0 ? user : ""), null);
        Log.d("GameUtil", "addGame googleAppName = " + saveString);
        ArrayList<String> newarray = new ArrayList<String>();
        // 保留已记录的应用，新添加的应用追加在后面
        StringBuffer storedStr = new StringBuffer(saveString != null ? saveString : "");
        // The VersionManager singleton is initialized with this context before any addApp call.
        VersionManager.getInstance().init(context);

        if (saveString != null) {
            // 如果存在，则获取已添加的应用package,装在到新的数组中
            String[] googleAppArray = saveString.split(",");
            // Keeps only packages not yet recorded. Example: stored "a,b" against four candidates
            // including a and b leaves the other two to add.
            if (googleAppArray != null) {
                // 过滤掉已添加的应用，留下未添加的应用
                for (int i = 0; i < addGamesLib.length; i++) {
                    boolean isFound = false;
                    for (int j = 0; j < googleAppArray.length; j++) {
                        if (addGamesLib[i].equals(googleAppArray[j])) {
                            isFound = true;
                        }
                    }
                    if (!isFound) {
                        newarray.add(addGamesLib[i]);
                    }
                }
            }
        } else {
            // 如果不存在则直接添加应用
            for (int i = 0; i < addGamesLib.length; i++) {
                newarray.add(addGamesLib[i]);
            }
        }

        Log.d("GameUtil", "addGame: newarray = " + newarray + ", " + newarray.size());
        // Every candidate is already recorded, so nothing is added and the preference is not
        // rewritten.
        if (newarray.size() <= 0) {
            return;
        }

        boolean hasOneShortCut = false;
        for (int i = 0; i < newarray.size(); i++) {
            String gameLib = newarray.get(i);
            // Unavailable packages are skipped without being recorded, so they are retried on a
            // later call.
            if (ApkParser.isAvailable(context, gameLib)) {
                Log.d("GameUtil", "addGame: gameLib = " + gameLib);
                String path = ApkParser.getApkPath(context, gameLib);
                boolean ret = AppLauncher.getInstance().addApp(context, user, gameLib, path, false, false, true, false);
                Log.d("GameUtil", "addGame: ret = " + ret + ", " + gameLib);
                if (ret) {
                    // Only the first success after an empty record is written without a leading
                    // comma. Example: nothing stored and successes x then y gives "x,y"; stored
                    // "a" plus success x gives "a,x".
                    if (saveString == null && !hasOneShortCut) {
                        storedStr.append(gameLib);
                        hasOneShortCut = true;
                    } else {
                        storedStr.append("," + gameLib);
                    }
                }
            }
        }

        // Written with commit, so the list is saved before the method returns; failed addApp calls
        // are not recorded and will be retried.
        preferences.edit().putString("google_play_all" + (user > 0 ? user : ""), storedStr.toString()).commit();
    }


    /**
     * 添加桌面快捷方式
     *
     * @param appInfo 要添加快捷方式的应用信息
     */
    public void addShortcut(AppInfo appInfo) {
        Bitmap bitmap = null;
        Bitmap shortcutBitmap = null;
        Intent shortcut = null;
        String packageName = appContext.getPackageName();
        // For a clone not yet renamed, the display name gets uid + 1 appended: uid 1 turns "Game"
        // into "Game 2". This changes appInfo itself, and that name is used for detection, the
        // label and the local mark.
        if (!appInfo.rename && appInfo.getUid() != 0) {
            appInfo.setAppName(appInfo.getAppName() + " " + (appInfo.getUid() + 1));
        }
        final SharedPreferences sp = appContext.getSharedPreferences("permissionSp", Context.MODE_PRIVATE);
        // When the shortcut already exists, the reminder is turned off, a toast is shown and
        // nothing is created.
        if (getShortcutStatus(appContext, appInfo.getAppName()) == 0) {
            sp.edit().putBoolean("not_remind", true).apply();
            Toast.makeText(appContext, R.string.shortcut_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Legacy install-shortcut broadcast read by launchers; the NAME, ICON and INTENT
            // extras below follow that protocol.
            shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Asks the launcher not to create a second icon with the same name.
            shortcut.putExtra("duplicate", false);
            Drawable drawable = IconLoader.loadIcon(appContext, appInfo.getIconPath(), appInfo.getPackageName());
            bitmap = createScaledRoundIcon(drawable);
            if (bitmap != null) {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                // The launcher's large icon size is the default target edge length in pixels.
                int iconSize = am.getLauncherLargeIconSize();
                int drawableSize = appContext.getResources().getDrawable(R.drawable.icon_front).getIntrinsicWidth();
                Log.d("GameUtil", "addShortCut iconSize:" + iconSize + ", drawable size = " + drawableSize + ", bm Width() = " + bitmap.getWidth());
                // If the bundled icon_front drawable is wider than the launcher size and the
                // bitmap is not already that size, the smaller of the drawable width and bitmap
                // width is used, otherwise the launcher size. Example: launcher 144, drawable 192,
                // bitmap 288 gives 192; launcher 192, drawable 144 gives 192.
                int scaledSize = drawableSize > iconSize
                        && bitmap.getWidth() != iconSize
                        ? drawableSize < bitmap.getWidth() ? drawableSize : bitmap.getWidth() : iconSize;

                Bitmap scaledBitmp = Bitmap.createScaledBitmap(bitmap, scaledSize, scaledSize, true);
                Bitmap output = Bitmap.createBitmap(scaledSize, scaledSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, scaledSize, scaledSize);
                RectF rectF = new RectF(rect);
                // A fixed 12 px corner radius is applied again after resizing, on top of the
                // corners cut by createScaledRoundIcon.
                final float roundPx = 12;//可以在此调整圆角大小
                paint.setAntiAlias(true);

                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor((int) 0xff424242);//可以在此调整背景色
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(scaledBitmp, rect, rect, paint);
                shortcutBitmap = output;
            }
            shortcut.putExtra("android.intent.extra.shortcut.NAME", appInfo.getAppName());
            if (shortcutBitmap != null) {
                // The broadcast carries the bitmap itself, and a copy is saved as <package>_sc.png
                // under the icon directory.
                shortcut.putExtra("android.intent.extra.shortcut.ICON", shortcutBitmap);
                saveBitmapToFile(shortcutBitmap, AppBaseHelper.getIconDir(appContext) + appInfo.getPackageName() + "_sc.png");
            } else {
                // Without a bitmap, this app's own icon resource is used; iconId stays 0 if the
                // lookup fails.
                int iconId = 0;
                try {
                    iconId = appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
                } catch (Exception e) {

                }
                shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                        Intent.ShortcutIconResource.fromContext(appContext.getApplicationContext(), iconId));
            }

            // Launch intent stored in the shortcut; it opens ShortCutActivity, and these extras
            // tell it which app, path, user and ABI to start.
            Intent lbcoreIntent = new Intent("android.intent.action.MAIN");
            lbcoreIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            lbcoreIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            lbcoreIntent.putExtra("gameid", appInfo.getGameId());
            lbcoreIntent.putExtra("savePath", appInfo.getPath());
            lbcoreIntent.putExtra("gamelib", appInfo.getPackageName());
            lbcoreIntent.putExtra("user", appInfo.getUid());
            // This is the "lbExtra" value that hasShortcut and getShortcutStatus look for in a
            // launcher's stored intent to recognize shortcuts made here.
            lbcoreIntent.putExtra("lbExtraName", "lbExtra");
            lbcoreIntent.putExtra("arm64", appInfo.isArm64());
            lbcoreIntent.setClass(appContext, ShortCutActivity.class);
            // The home launcher package is only logged and does not affect the request.
            String currentLauncherPackage = getHomeLauncherPackage(appContext);
            Log.d("GameUtil", "addShortCut currentLauncherPackage:" + currentLauncherPackage);
            shortcut.putExtra("android.intent.extra.shortcut.INTENT", lbcoreIntent);
            appContext.sendBroadcast(shortcut);
            // The local mark is set right after the broadcast, so later fallback checks for this
            // name return true.
            checkAndMarkShortcut(appContext, appInfo.getAppName());
            // On API 26 and later a pin request is also made when the launcher supports it, with
            // the same launch intent.
            if (Build.VERSION.SDK_INT >= 26) {
                ShortcutManager shortcutManager = appContext.getSystemService(ShortcutManager.class);
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    // The shortcut id is the display name, so two apps with the same name share
                    // one id; the icon is the 3x rounded bitmap, not the resized shortcutBitmap,
                    // or this app's icon when that is null.
                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(appContext, appInfo.getAppName()).setIcon(bitmap != null ? Icon.createWithBitmap(bitmap) : Icon.createWithResource(appContext, appContext.getApplicationInfo().icon)).setShortLabel(appInfo.getAppName()).setIntent(lbcoreIntent).build();

                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                }
            }

            //检测创建是否成功
            if (getShortcutStatus(appContext, appInfo.getAppName()) == 0) {
                // Reached when an immediate re-check already sees the shortcut; the reminder is
                // turned off and success is reported. A pin request that awaits user confirmation
                // is often not visible yet, so it falls to the else branch.
                sp.edit().putBoolean("not_remind", true).apply();
                Analytics.reportEvent("da_create_shortcut_success");
            } else {
                // The name is saved so a later check can look for it again.
                sp.edit().putString("shortcut_name", appInfo.getAppName()).apply();
            }

        } catch (Exception e) {
            Log.e("GameUtil", "addShortCut: ", e);
        }
    }

    public boolean isSupported(String gameLib, Context context) {
        // Returns true for any input.
        return true;
    }


    /**
     * 添加授权登入的游戏。比如Facebook、Twitter、Evernote、QQ、微信
     *
     * @param context 上下文
     * @param uid     用户id
     */
    public void addSocialShortcuts(Context context, int uid, String pkg) {
        // Passes addApp as true, so packages whose PluginInfo directory already exists are
        // skipped.
        addSocialShortcutsInternal(context, uid, pkg, true);
    }


    /**
     * 添加授权登入的游戏。比如Facebook、Twitter、Evernote、QQ、微信
     *
     * @param context 上下文
     * @param uid     用户id
     * @param pkg     游戏包名
     */
    public void addSocialShortcutsInternal(Context context, int uid, String pkg, boolean addApp) {
        // A null context or game package adds nothing and schedules no update check.
        if (context == null || pkg == null) {
            return;
        }
        // 社交游戏授权登陆
        for (int i = 0; i < loginActivities.length; i++) {
            // Index i pairs loginActivities[i] with socialPackages[i], so both arrays must keep
            // the same order and length.
            String pkgName;
            // 如果遍历到的是Facebook，pkgName先设置为com.facebook.katana
            if (i == 0) {
                // At index 0 the first social package is used, and a hard-coded alternate package
                // takes its place when it is not available.
                pkgName = socialPackages[0];
                // com.facebook.katana 不可用时，使用另一个包名com.facebook.orca代替
                if (!ApkParser.isAvailable(context, pkgName)) {
                    pkgName = "com.facebook.orca";
                }

            } else {
                pkgName = socialPackages[i];
            }

            // 遇到不可用的非 com.facebook.katana 包，跳过它，继续下一个
            if (!socialPackages[0].equals(pkgName) && !ApkParser.isAvailable(context, pkgName)) {
                // An unavailable package is skipped; the first social package needs no check here
                // because it is only kept after it was found available.
                continue;
            }
            // The companion package is added only when the game itself declares the matching login
            // activity.
            if (hasLoginActivity(context, pkg, i)) {
                // With addApp true, addAppInternal skips packages whose plugin directory exists;
                // otherwise AppLauncher.addApp is called every time.
                if (addApp) {
                    addAppInternal(context, pkgName, uid);
                } else {
                    String path = getPackagePath(context, pkgName);
                    AppLauncher.getInstance().addApp(context, uid, pkgName, path, false, false, true, false);
                }
            }

        }

        // The update check for this uid is scheduled after the loop, whether or not anything was
        // added.
        PackageUpdateChecker.INSTANCE.scheduleUpdateCheck(context, uid);
    }

}
