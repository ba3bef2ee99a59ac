/*
 * Runs the first-start screen, which suggests up to three installed apps, lets the user check them
 * and the apps they added, and sends the chosen packages to the app's own service. checkStartState
 * is called from onCreate and onNewIntent and reads the "hello" preferences. From there it either
 * opens the navigation screen, starts the swipe service and finishes, or calls populateAppList to
 * fill apps and slotPkgs and registers the add-game receiver. The suggested apps sit at the front
 * of apps, so slotAppCount marks where the user-added entries begin; finish saves those entries to
 * "addgame" and populateAppList reads them back. onResume and onActivityResult check usage access
 * and the overlay op, show the permission dialogs and post numbered messages to msgHandler, while
 * submitCheckedApps sends the checked packages. Many flags are static, so every instance in the
 * process shares them.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.GameUtilBuild;
import com.galtenor.kxqp.sdk.AnalyticsManager;
import com.galtenor.kxqp.sdk.ReferrerStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 首次启动的页面
 */
public class FirstStartActivity extends Activity {
    /**
     * Category 0 list for getCategory and for the first slot; order matters because
     * populateAppList takes the first usable entry and stops.
     */
    public static final String[] socialPkgs = new String[]{
            "com.facebook.katana", // Face Book
            "com.facebook.lite", // Face Book Lite
            "com.twitter.android", // Twitter
            "com.snapchat.android", // Snapchat
            "com.instagram.android", // Instagram
            "co.vine.android", // Vine
            "jp.gree.android.app", // Gree
            "com.facebook.groups", // Face Book Group
            "com.tencent.mm", // 微信
            "com.tencent.mobileqq",  // QQ
            "com.tencent.qqlite",  // QQ Lite
            "com.immomo.momo", // 陌陌
            "com.sina.weibo", // 微博
            "com.alibaba.android.babylon", // 钉钉
            "com.duowan.mobile", // YY
    };

    /**
     * Category 1 list; its first usable entry takes the next free slot after the category 0 pick.
     */
    public static final String[] messagingPkgs = new String[]{
            "com.whatsapp", // WhatsApp
            "com.facebook.orca", // Messenger
            "com.viber.voip", // Viber
            "jp.naver.line.android", // Line
            "com.skype.rover", // Skype Rover
            "com.skype.raider", // Skype Raider
            "com.kakao.talk", // Kakao Talk
            "org.telegram.messenger", // Telegram
            "com.google.android.gm", // Gmail
    };

    /**
     * Category 2 list; unlike the first two lists, every usable entry is taken while slots remain.
     */
    public static final String[] gamePkgs = new String[]{
            "com.supercell.clashofclans", // Clash of Clans
            "com.supercell.clashroyale", // Clash Royale
            "com.hcg.cok.gp", // Clash of Kings
    };

    /**
     * Checked after categories 0 to 2; picks from here get category 3 and the generic description.
     */
    public static final String[] videoPkgs = new String[]{
            "com.google.android.youtube", // YouTube
            "com.bsb.hike", // hike
    };

    /**
     * Packages isGmsPackage matches; the installed-apps fallback in populateAppList skips them.
     */
    public static final String[] gmsPkgs = new String[]{
            "com.google.android.gms",
    };

    /**
     * Number of suggestion slots; the pick loops stop when numApps reaches it, and slotPkgs,
     * slotChecked and checkBoxes are sized to match.
     */
    private static int maxApps = 3;
    static boolean resultFlag = false;
    static boolean exitRequested = false;
    private static boolean guideShown = false;
    private static boolean receiverRegistered = false;
    /**
     * Static and only ever set to true, so once any check in the process sees a foreground
     * package, the later usage prompts are skipped.
     */
    static boolean usageGranted = false;
    /**
     * Result of checkOverlayOp: 1 when the overlay op answers 1, the ignored mode, else 0. A value
     * of 1 keeps the screen open so onResume can show the overlay prompt.
     */
    static int appOpsResult = 0;
    /**
     * While true, onResume shows the usage prompt itself; while false, a granted result is passed
     * on through pendingResult and message 6.
     */
    static boolean permissionFlow = true;
    private static String jarName = "kxqpplatform.jar";
    /**
     * Stored under "defSet" in the "folder" preferences and sent with the addApps request; -1
     * means it has not been chosen yet (see checkStartState).
     */
    static int defaultSetting = -1;
    /**
     * Overlay views added by showUsageNoteView; the list is static, so whichever instance calls
     * removeUsageViews removes views that any instance added.
     */
    static ArrayList addedViews = new ArrayList();
    private static boolean pendingFlag = false;
    /**
     * Guards checkCacheConfig so that only one cache thread is started at a time.
     */
    public static boolean cacheChecking = false;
    static String logTag = "FirstStartActivity";
    Dialog standDialog;
    boolean stopped;
    Dialog permSettingDialog;
    boolean pendingResult;
    WindowManager windowManager;
    final int startMode = 1;
    /**
     * 0x13a is 314, the request code onActivityResult checks.
     */
    private final int requestCode = 0x13a;
    private boolean navShown;
    private boolean guideViewed;
    int resId;
    String pkgName;
    Dialog tipDialog;
    Animation animation;
    Context appContext;
    View usageNoteView;
    TextView backText;
    TextView okView;
    String[] descs;
    private int[] slotIds;
    private int[] slotCounts;
    private int[] slotLevels;
    private CheckBox[] checkBoxes;
    /**
     * Packages picked for the three slots, in pick order; null marks an empty slot, and the
     * non-null entries match the first entries of apps.
     */
    String[] slotPkgs;
    boolean[] slotChecked;
    Dialog loadingDialog = null;
    private boolean cacheReady = false;
    /**
     * Comma-joined packages picked from the category lists, in pick order; the installed-apps
     * fallback adds nothing to it.
     */
    StringBuffer pkgBuilder;
    Handler msgHandler;
    private boolean tumblrFound;
    /**
     * If a package in this list is checked, submitCheckedApps sets tumblrFound, which keeps
     * moreNeeded false.
     */
    private String[] blockedPkgs;

    /**
     * Builds the per-instance arrays, listeners and lists; static flags are left untouched, so
     * state from an earlier instance in the process carries over.
     */
    public FirstStartActivity() {
        this.descs = new String[4];
        this.slotIds = new int[2];
        this.slotCounts = new int[3];
        this.slotLevels = new int[3];
        this.checkBoxes = new CheckBox[3];
        this.slotPkgs = new String[3];
        this.slotChecked = new boolean[3];
        this.stopped = true;
        this.pendingResult = false;
        this.navShown = false;
        this.guideViewed = false;
        this.pkgBuilder = new StringBuffer();
        this.msgHandler = new FirstStartHandler(this);
        this.tumblrFound = false;
        this.blockedPkgs = new String[]{"com.tumblr"};
        this.clickListener = new ServiceStartClickListener(this);
        this.alertDialog = null;
        this.confirmDialog = null;
        this.readyFlag = false;
        this.checkListener = new BottomBarToggleListener(this);
        this.appAdapter = new AppAdapter(this);
        this.actionReceiver = new AddGameReceiver(this);
        this.addMoreItem = new AppItem(this, (byte) 0);
        this.apps = new ArrayList();
        this.extraApps = new ArrayList();
        pendingCount = 0;
    }

    /**
     * First sends the add action to the service, then opens the add-game screen with every package
     * in apps (suggested and added) joined by commas, e.g. "a,b,c". The zoom transition applies
     * only when appContext is an Activity and both animation resources exist.
     */
    static void startAddGameActivity(final FirstStartActivity activity) {
        final Intent intent = new Intent("com.galtenor.kxqp.action.recom_app_add");
        intent.setComponent(new ComponentName(activity.appContext.getPackageName(), "com.galtenor.kxqp.SmtServService"));
        Log.d(FirstStartActivity.logTag, "upload: +recom_app_add.toString()");
        activity.appContext.startService(intent);
        final Intent intent2 = new Intent();
        intent2.setComponent(new ComponentName(activity.appContext.getPackageName(), "com.galtenor.kxqp.platforms.AddGameActivity"));
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < activity.apps.size(); ++i) {
            if (sb.length() == 0) {
                sb.append(((AppItem) activity.apps.get(i)).pkg);
            } else {
                sb.append("," + ((AppItem) activity.apps.get(i)).pkg);
            }
        }
        intent2.putExtra("first_pkgs", sb.toString());
        intent2.setPackage(activity.getPackageName());
        activity.appContext.startActivity(intent2);
        if (activity.appContext instanceof Activity) {
            final Activity hostActivity = (Activity) activity.appContext;
            final int enterAnim = activity.appContext.getResources().getIdentifier("zoom_in", "anim", activity.appContext.getPackageName());
            final int exitAnim = activity.appContext.getResources().getIdentifier("zoom_out", "anim", activity.appContext.getPackageName());
            if (enterAnim != 0 && exitAnim != 0) {
                hostActivity.overridePendingTransition(enterAnim, exitAnim);
            }
        }
    }

    // 0: sns, 1: messaging, 2: game, 3: other
    static int getCategory(final String pkg) {
        // Lists are searched in category order, so a package in more than one list gets the lowest
        // number; any unlisted package, including null, gives 3.
        for (final String social : FirstStartActivity.socialPkgs) {
            if (social.equals(pkg)) {
                return 0;
            }
        }
        for (final String messaging : FirstStartActivity.messagingPkgs) {
            if (messaging.equals(pkg)) {
                return 1;
            }
        }
        for (final String game : FirstStartActivity.gamePkgs) {
            if (game.equals(pkg)) {
                return 2;
            }
        }
        return 3;
    }

    /**
     * Returns null when this package has no layout of that name, so callers must handle a missing
     * layout.
     */
    static View inflateLayout(final Context context, final String name) {
        final int identifier = context.getResources().getIdentifier(name, "layout", context.getPackageName());
        if (identifier != 0) {
            return LayoutInflater.from(context).inflate(identifier, null);
        }
        return null;
    }

    /**
     * Before API 21 it returns the top task's package. From 21 on it returns the package of the
     * last move-to-foreground event (type 1) in the last ten seconds. Null means nothing was
     * found; callers take a non-null result as proof that usage access works.
     */
    public static String getForegroundPackage(final Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                final ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) runningTasks.get(0);
                return runningTaskInfo.topActivity.getPackageName();
            }
        } else {
            final long currentTimeMillis = System.currentTimeMillis();
            final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            final UsageEvents.Event event = new UsageEvents.Event();
            // Ten-second window: with now at 1 000 000 ms, events from 990 000 to 1 000 000 ms are
            // read.
            final UsageEvents queryEvents = usageStatsManager.queryEvents(currentTimeMillis - 10000L, currentTimeMillis);
            String packageName = "";
            while (queryEvents.hasNextEvent()) {
                queryEvents.getNextEvent(event);
                if (event.getEventType() == 1) {
                    packageName = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty((CharSequence) packageName)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Writes the bitmap as a quality-100 PNG; a null bitmap or an empty path does nothing, and any
     * write failure is swallowed.
     */
    public static void saveBitmap(final Bitmap bitmap, final String path) {
        if (bitmap != null && path != null && path.length() != 0) {
            final File file = new File(path);
            // Parent directories are created unless the path itself is an existing directory.
            if (!file.exists() || !file.isDirectory()) {
                file.getParentFile().mkdirs();
            }
            try {
                final FileOutputStream fileOutputStream = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, (OutputStream) fileOutputStream);
                fileOutputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void setBackgroundRes(final View view, final int drawableId, final Resources resources) {
        // setBackground is used from API 16 and the older setter before it; both apply the same
        // drawable.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(resources.getDrawable(drawableId));
        } else {
            view.setBackgroundDrawable(resources.getDrawable(drawableId));
        }
    }

    private static void setBackgroundDrawable(final View view, final Drawable backgroundDrawable) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(backgroundDrawable);
        } else {
            view.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * Returns null instead of throwing when no string of that name exists.
     */
    private static String getStringRes(final Context context, final String name) {
        final int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (identifier != 0) {
            return context.getResources().getString(identifier);
        }
        return null;
    }

    /**
     * A null package counts as a match, so the fallback in populateAppList skips entries that have
     * no package.
     */
    private static boolean isGmsPackage(final String pkg) {
        final boolean result = false;
        if (pkg != null) {
            for (final String gms : FirstStartActivity.gmsPkgs) {
                if (pkg.equals(gms)) {
                    return true;
                }
            }
            return result;
        }
        return true;
    }

    static boolean setExitRequested() {
        FirstStartActivity.exitRequested = true;
        return true;
    }

    /**
     * Joins checked packages with ';', first the checked slots in slot order and then checked
     * user-added entries.
     */
    static String buildCheckedPkgs(final FirstStartActivity activity) {
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < activity.slotChecked.length; ++i) {
            if (activity.slotChecked[i] && activity.slotPkgs[i] != null) {
                if (count > 0) {
                    sb.append(";").append(activity.slotPkgs[i]);
                } else {
                    sb.append(activity.slotPkgs[i]);
                }
                ++count;
            }
        }
        // The slots supply at most three packages. Only when fewer were checked do entries after
        // the slot apps fill the rest, so the result never exceeds three. Example: checked slots
        // a, b and checked entries x, y give "a;b;x".
        if (count < 3) {
            for (int i = activity.slotAppCount(); i < activity.apps.size() && count < 3; ++i) {
                final AppItem appItem = (AppItem) activity.apps.get(i);
                if (appItem.checked) {
                    if (count > 0) {
                        sb.append(";").append(appItem.pkg);
                    } else {
                        sb.append(appItem.pkg);
                    }
                    ++count;
                }
            }
        }
        return sb.toString();
    }

    static boolean setUsageGranted() {
        FirstStartActivity.usageGranted = true;
        return true;
    }

    /**
     * Cancels and drops the loading dialog only while it is showing and the activity is not
     * finishing; otherwise the reference is kept.
     */
    static void cancelLoadingDialog(final FirstStartActivity activity) {
        if (activity.loadingDialog != null && activity.loadingDialog.isShowing() && activity != null && !activity.isFinishing()) {
            activity.loadingDialog.cancel();
            activity.loadingDialog = null;
        }
    }

    static boolean setResultFlag() {
        FirstStartActivity.resultFlag = true;
        return true;
    }

    /**
     * Always returns false.
     */
    static boolean clearPendingResult(final FirstStartActivity activity) {
        activity.pendingResult = false;
        return false;
    }

    /**
     * Returns true when the navigation screen was opened or the guide was already viewed, and
     * false after the list screen was built; onCreate ends either way. Mode 4 is
     * MODE_MULTI_PROCESS from API 11, so other processes read the same preference values.
     */
    private boolean checkStartState() {
        final boolean result = true;
        int mode;
        if (Build.VERSION.SDK_INT < 11) {
            mode = 0;
        } else {
            mode = 4;
        }
        // The overlay op is read before any branch, so the guide-viewed branch below can act on
        // it.
        FirstStartActivity.appOpsResult = this.checkOverlayOp();
        final SharedPreferences sharedPreferences = this.getSharedPreferences("hello", mode);
        this.navShown = sharedPreferences.getBoolean("nav", false);
        // First run: open the navigation screen, start the init action on the service, and close
        // this screen.
        if (!this.navShown) {
            final Intent intent = new Intent();
            intent.setClassName((Context) this, "com.galtenor.kxqp.swipe.NavActivity");
            intent.setPackage(this.getPackageName());
            this.startActivity(intent);
            final Intent intent2 = new Intent("com.galtenor.kxqp.action.init");
            intent2.setComponent(new ComponentName(this.appContext.getPackageName(), "com.galtenor.kxqp.SmtServService"));
            this.appContext.startService(intent2);
            this.finish();
        } else {
            this.apps.clear();
            this.guideViewed = sharedPreferences.getBoolean("guide_viewed", false);
            // getIntance is called before the platform type is read.
            GameUtilBuild.getIntance();
            final int platformType = GameUtilBuild.getPlatformType();
            int mode2;
            if (Build.VERSION.SDK_INT < 11) {
                mode2 = 0;
            } else {
                mode2 = 4;
            }
            final SharedPreferences sharedPreferences2 = this.getSharedPreferences("extractInfo", mode2);
            final int savedPlatType = sharedPreferences.getInt("plat_type", -1);
            // When no type is saved, or a positive saved type differs from the current one, the
            // guide flag, the game-center first-start flag and the saved app list are cleared, so
            // the guide runs again. Example: saved 2 and now 3 clears them; saved 0 and now 3 does
            // not, though the type is still rewritten below.
            if (savedPlatType == -1 || (savedPlatType > 0 && platformType != savedPlatType)) {
                this.guideViewed = false;
                sharedPreferences.edit().remove("guide_viewed").commit();
                sharedPreferences2.edit().remove("gameCenterFirstStart").commit();
                int mode3;
                if (Build.VERSION.SDK_INT < 11) {
                    mode3 = 0;
                } else {
                    mode3 = 4;
                }
                final SharedPreferences sharedPreferences3 = this.getSharedPreferences("appsConfig", mode3);
                sharedPreferences3.edit().remove("app_list").commit();
                sharedPreferences3.edit().remove("rminfo").commit();
            }
            // The current type is written whenever none is saved or it changed.
            if (savedPlatType < 0 || platformType != savedPlatType) {
                sharedPreferences.edit().putInt("plat_type", platformType).commit();
            }
            // The receiver is registered only in the branch where the guide has not been viewed,
            // so this flag tells onDestroy whether to unregister it.
            FirstStartActivity.receiverRegistered = !this.guideViewed;
            if (this.guideViewed) {
                final boolean shown = FirstStartActivity.guideShown;
                // If the overlay op is not ignored, a marker file is created, the swipe service is
                // started and the screen closes; if it is ignored, the screen stays open for the
                // prompt in onResume.
                if (FirstStartActivity.appOpsResult != 1) {
                    try {
                        final File file = new File("/data/data/" + this.getPackageName() + "/tmpSyncFile");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                    } catch (Exception ex) {
                    }
                    this.startSwipeService();
                    this.finish();
                }
            } else {
                int mode4 = 0;
                if (Build.VERSION.SDK_INT >= 11) {
                    mode4 = 4;
                }
                final SharedPreferences sharedPreferences4 = this.getSharedPreferences("folder", mode4);
                FirstStartActivity.defaultSetting = sharedPreferences4.getInt("defSet", -1);
                // First time only: the value 0, 1 or 2 comes from the remainder of a random
                // 0..1001. Example: 9 % 3 = 0 gives 1, 8 % 3 = 2 gives 2, 7 % 3 = 1 gives 0. The
                // choice is saved, so later starts reuse it.
                if (FirstStartActivity.defaultSetting == -1) {
                    final int nextInt = new Random().nextInt(1002);
                    if (nextInt % 3 == 0) {
                        FirstStartActivity.defaultSetting = 1;
                    } else if (nextInt % 3 == 2) {
                        FirstStartActivity.defaultSetting = 2;
                    } else {
                        FirstStartActivity.defaultSetting = 0;
                    }
                    sharedPreferences4.edit().putInt("defSet", FirstStartActivity.defaultSetting).commit();
                }
                // populateAppList sets the content view, so the list view lookup below has to come
                // after it.
                this.populateAppList();
                this.pkgName = this.getPackageName();
                // The add-more row's icon, name and description are looked up by resource name; if
                // one is missing the id is 0 and the resource call throws.
                this.resId = this.getResources().getIdentifier("add_more", "drawable", this.pkgName);
                final Drawable drawable = this.getResources().getDrawable(this.resId);
                this.addMoreItem.icon = drawable;
                this.resId = this.getResources().getIdentifier("add_more", "string", this.getPackageName());
                this.addMoreItem.name = this.getResources().getString(this.resId);
                this.resId = this.getResources().getIdentifier("add_more_desc", "string", this.getPackageName());
                this.addMoreItem.desc = this.getResources().getString(this.resId);
                // Both actions go to the same receiver: the add-list done action, and the package
                // name followed directly by "addgame" with no dot.
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(this.getPackageName() + ".action.addList.done");
                this.registerReceiver(this.actionReceiver, intentFilter);
                final IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction(this.getPackageName() + "addgame");
                this.registerReceiver(this.actionReceiver, intentFilter2);
                this.resId = this.getResources().getIdentifier("lv_apps", "id", this.getPackageName());
                if (this.resId != 0) {
                    ((ListView) this.findViewById(this.resId)).setAdapter(this.appAdapter);
                }
                // Starts the analytics tracker if there is none and, once per install, registers
                // the referrer listener and marks it stored so it is not registered again; any
                // failure is only printed.
                try {
                    final AnalyticsManager analyticsManager = AnalyticsManager.getInstance((Context) this);
                    try {
                        if (analyticsManager.tracker == null) {
                            analyticsManager.tracker = com.google.android.apps.analytics.l.a();
                            analyticsManager.tracker.e();
                        }
                        analyticsManager.tracker.a(analyticsManager.accountId, analyticsManager.appVersion, analyticsManager.context);
                        if (analyticsManager.tracker != null) {
                            if (!analyticsManager.context.getSharedPreferences("install_prefs", Context.MODE_PRIVATE).getBoolean("referrer_info_store_flag", false)) {
                                analyticsManager.tracker.a(analyticsManager.referrerListener);
                                ReferrerStore.setStored(analyticsManager.context, true);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                return false;
            }
        }
        return result;
    }

    /**
     * Calls the app-ops checkOp through reflection from API 19, for this package and the calling
     * uid. Returns 1 only when the op answers 1, and 0 before API 19 or on any failure.
     */
    private int checkOverlayOp() {
        int mode = 0;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                final Object systemService = this.getSystemService(Context.APP_OPS_SERVICE);
                if (systemService != null) {
                    final Method method = systemService.getClass().getMethod("checkOp", int.class, int.class, String.class);
                    // op 24: system alert window
                    if (method != null && (int) method.invoke(systemService, 24, Binder.getCallingUid(), this.getPackageName()) == 1) {
                        mode = 1;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mode;
    }

    static Dialog clearTipDialog(final FirstStartActivity activity) {
        activity.tipDialog = null;
        return null;
    }

    /**
     * Builds the list screen: picks up to three suggested apps into slotPkgs and the front of
     * apps, appends the user's saved entries, then hides the OK button. A package is picked only
     * if it has a label and an icon and has no PluginInfo under this app's gameplugins directory.
     */
    private void populateAppList() {
        if (!FirstStartActivity.guideShown) {
            // Message 0 is queued 100 ms later until onServiceStarted sets guideShown.
            this.msgHandler.removeMessages(0);
            final Message obtainMessage = this.msgHandler.obtainMessage(0);
            this.msgHandler.sendMessageDelayed(obtainMessage, 100L);
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("hello", (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        final String packageName = this.appContext.getPackageName();
        this.setContentView(this.getResources().getIdentifier("first_start_activity", "layout", packageName));
        this.backText = (TextView) this.findViewById(this.getResources().getIdentifier("first_tv_back", "id", packageName));
        // Descriptions for the installed-apps fallback, indexed by slot: slot 0 gets the social
        // text, slot 1 the messaging text, slot 2 the generic text.
        final String[] slotDescs = {
                getStringRes(this, "class_sns_desc"),
                getStringRes(this, "class_comm_desc"),
                getStringRes(this, "class_generic_desc")
        };
        this.descs[0] = getStringRes(this, "class_sns_desc");
        this.descs[1] = getStringRes(this, "class_comm_desc");
        this.descs[2] = getStringRes(this, "class_game_desc");
        this.descs[3] = getStringRes(this, "class_generic_desc");
        final PackageManager packageManager = this.getPackageManager();
        // Slots are cleared so that a rebuild from onNewIntent starts empty; checkStartState has
        // already cleared apps.
        for (int i = 0; i < FirstStartActivity.maxApps; ++i) {
            this.slotPkgs[i] = null;
        }
        int numApps = 0;
        // bit 0: sns, bit 1: messaging, bit 2: game
        int foundMask = 0;

        // Takes the first usable social package into slot 0 and stops; skipped entries do not use
        // up a slot.
        for (int j = 0; j < FirstStartActivity.socialPkgs.length; ++j) {
            if (FirstStartActivity.maxApps <= 0) {
                break;
            }
            final String name = FirstStartActivity.socialPkgs[j];
            String label = null;
            PackageInfo packageInfo = null;
            Drawable icon = null;
            try {
                label = packageManager.getApplicationInfo(name, 0).loadLabel(packageManager).toString();
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            try {
                icon = packageManager.getPackageInfo(name, 0).applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            // The same skip test is used by every pick loop: no label, no icon, or an existing
            // PluginInfo file.
            if (label == null || icon == null || new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + name + "/PluginInfo").exists()) {
                continue;
            }
            // Slot 0 is written directly because numApps is still 0 here.
            this.slotPkgs[0] = name; // sns
            final AppItem appItem = new AppItem(this, (byte) 0);
            appItem.setPkg(name);
            appItem.desc = this.descs[0];
            appItem.category = 0;
            this.apps.add(appItem);
            numApps = 1;
            this.pkgBuilder.append(name);
            foundMask = 1;
            break;
        }
        // Takes the first usable messaging package into the next free slot: slot 1 after a social
        // pick, otherwise slot 0.
        for (int k = 0; k < FirstStartActivity.messagingPkgs.length; ++k) {
            if (numApps >= FirstStartActivity.maxApps) {
                break;
            }
            final String name2 = FirstStartActivity.messagingPkgs[k];
            String label2 = null;
            PackageInfo packageInfo2 = null;
            Drawable icon2 = null;
            try {
                label2 = packageManager.getApplicationInfo(name2, 0).loadLabel(packageManager).toString();
                icon2 = packageInfo2.applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            try {
                icon2 = packageManager.getPackageInfo(name2, 0).applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            if (label2 == null || icon2 == null || new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + name2 + "/PluginInfo").exists()) {
                continue;
            }
            this.slotPkgs[numApps] = name2;
            final AppItem appItem2 = new AppItem(this, (byte) 0);
            appItem2.setPkg(name2);
            appItem2.desc = this.descs[1];
            appItem2.category = 1;
            this.apps.add(appItem2);
            ++numApps;
            if (numApps == 1) {
                this.pkgBuilder.append(name2);
            } else {
                this.pkgBuilder.append("," + name2);
            }
            foundMask |= 0x2;
            break;
        }
        // when only one of sns / messaging was found, fill a second slot from that same category
        int fillCategory;
        // Mask 1 fills from the social list and mask 2 from the messaging list; mask 0 (nothing
        // found) or 3 (both found) fills nothing. Example: only a social app found gives mask 1,
        // so a second social app is sought.
        if (foundMask == 0 || foundMask == 3) {
            fillCategory = -1;
        } else if ((foundMask & 0x1) == 0x0) {
            fillCategory = 1;
        } else if ((foundMask & 0x2) == 0x0) {
            fillCategory = 0;
        } else {
            fillCategory = -1;
        }
        if (fillCategory >= 0) {
            final int listLength = (fillCategory != 1) ? FirstStartActivity.socialPkgs.length : FirstStartActivity.messagingPkgs.length;
            for (int l = 0; l < listLength; ++l) {
                if (numApps >= FirstStartActivity.maxApps) {
                    break;
                }
                String candidate;
                if (fillCategory == 1) {
                    candidate = FirstStartActivity.messagingPkgs[l];
                } else {
                    candidate = FirstStartActivity.socialPkgs[l];
                }
                boolean conflict = false;
                // Packages already in a slot are skipped, so no app is picked twice.
                for (int slot = 0; slot < this.slotPkgs.length; ++slot) {
                    if (this.slotPkgs[slot] != null && candidate != null && this.slotPkgs[slot].equals(candidate)) {
                        conflict = true;
                        break;
                    }
                }
                if (!conflict) {
                    String label3 = null;
                    PackageInfo packageInfo3 = null;
                    Drawable icon3 = null;
                    try {
                        label3 = packageManager.getApplicationInfo(candidate, 0).loadLabel(packageManager).toString();
                        icon3 = packageInfo3.applicationInfo.loadIcon(packageManager);
                    } catch (Exception ex) {
                    }
                    try {
                        icon3 = packageManager.getPackageInfo(candidate, 0).applicationInfo.loadIcon(packageManager);
                    } catch (Exception ex) {
                    }
                    if (label3 != null && icon3 != null && !new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + candidate + "/PluginInfo").exists()) {
                        this.slotPkgs[numApps] = candidate;
                        final AppItem appItem3 = new AppItem(this, (byte) 0);
                        appItem3.setPkg(candidate);
                        appItem3.desc = this.descs[fillCategory];
                        appItem3.category = fillCategory;
                        this.apps.add(appItem3);
                        ++numApps;
                        if (numApps == 1) {
                            this.pkgBuilder.append(candidate);
                        } else {
                            this.pkgBuilder.append("," + candidate);
                        }
                        foundMask |= 1 << fillCategory;
                        break;
                    }
                }
            }
        }
        // Every usable game is taken in list order until the slots are full.
        for (int gameIndex = 0; gameIndex < FirstStartActivity.gamePkgs.length; ++gameIndex) {
            if (numApps >= FirstStartActivity.maxApps) {
                break;
            }
            final String name3 = FirstStartActivity.gamePkgs[gameIndex];
            String label4 = null;
            PackageInfo packageInfo4 = null;
            Drawable icon4 = null;
            try {
                label4 = packageManager.getApplicationInfo(name3, 0).loadLabel(packageManager).toString();
                icon4 = packageInfo4.applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            try {
                icon4 = packageManager.getPackageInfo(name3, 0).applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            if (label4 != null && icon4 != null && !new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + name3 + "/PluginInfo").exists()) {
                this.slotPkgs[numApps] = name3;
                final AppItem appItem4 = new AppItem(this, (byte) 0);
                appItem4.setPkg(name3);
                appItem4.desc = this.descs[2];
                appItem4.category = 2;
                this.apps.add(appItem4);
                ++numApps;
                if (numApps == 1) {
                    this.pkgBuilder.append(name3);
                } else {
                    this.pkgBuilder.append("," + name3);
                }
                foundMask |= 4;
                if (numApps >= FirstStartActivity.maxApps) {
                    break;
                }
            }
        }
        // Runs when slots are still free, no game was found and at least one of the first two
        // categories was: more are taken from social if it was found, else from messaging. The
        // mask is not updated here. Trace: social A and C installed, no messaging, no games; the
        // fill step took C, this loop skips A and C as already slotted, and the video loop fills
        // slot 2.
        if (numApps < 3 && foundMask != 0 && (foundMask & 0x4) == 0x0) {
            int extraCategory = -1;
            if ((foundMask & 0x1) == 0x1) {
                extraCategory = 0;
            } else if ((foundMask & 0x2) == 0x2) {
                extraCategory = 1;
            }
            if (extraCategory >= 0) {
                int extraLength;
                if (extraCategory == 1) {
                    extraLength = FirstStartActivity.messagingPkgs.length;
                } else {
                    extraLength = FirstStartActivity.socialPkgs.length;
                }
                for (int extraIndex = 0; extraIndex < extraLength; ++extraIndex) {
                    if (numApps >= FirstStartActivity.maxApps) {
                        break;
                    }
                    final String extraPkg = (extraCategory == 1) ? FirstStartActivity.messagingPkgs[extraIndex] : FirstStartActivity.socialPkgs[extraIndex];
                    boolean conflict2 = false;
                    for (int slot = 0; slot < this.slotPkgs.length; ++slot) {
                        if (this.slotPkgs[slot] != null && extraPkg != null && this.slotPkgs[slot].equals(extraPkg)) {
                            conflict2 = true;
                            break;
                        }
                    }
                    if (!conflict2) {
                        String label5 = null;
                        PackageInfo packageInfo5 = null;
                        Drawable icon5 = null;
                        try {
                            label5 = packageManager.getApplicationInfo(extraPkg, 0).loadLabel(packageManager).toString();
                            icon5 = packageInfo5.applicationInfo.loadIcon(packageManager);
                        } catch (Exception ex) {
                        }
                        try {
                            icon5 = packageManager.getPackageInfo(extraPkg, 0).applicationInfo.loadIcon(packageManager);
                        } catch (Exception ex) {
                        }
                        if (label5 != null && icon5 != null && !new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + extraPkg + "/PluginInfo").exists()) {
                            this.slotPkgs[numApps] = extraPkg;
                            final AppItem appItem5 = new AppItem(this, (byte) 0);
                            appItem5.setPkg(extraPkg);
                            appItem5.desc = this.descs[extraCategory];
                            appItem5.category = extraCategory;
                            this.apps.add(appItem5);
                            ++numApps;
                            if (numApps == 1) {
                                this.pkgBuilder.append(extraPkg);
                            } else {
                                this.pkgBuilder.append("," + extraPkg);
                            }
                        }
                    }
                }
            }
        }
        // Video packages fill the remaining slots with the category 3 description.
        for (int videoIndex = 0; videoIndex < FirstStartActivity.videoPkgs.length; ++videoIndex) {
            if (numApps >= FirstStartActivity.maxApps) {
                break;
            }
            final String name4 = FirstStartActivity.videoPkgs[videoIndex];
            String label6 = null;
            PackageInfo packageInfo6 = null;
            Drawable icon6 = null;
            try {
                label6 = packageManager.getApplicationInfo(name4, 0).loadLabel(packageManager).toString();
                icon6 = packageInfo6.applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            try {
                icon6 = packageManager.getPackageInfo(name4, 0).applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
            }
            if (label6 != null && icon6 != null && !new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + name4 + "/PluginInfo").exists()) {
                this.slotPkgs[numApps] = name4;
                final AppItem appItem6 = new AppItem(this, (byte) 0);
                appItem6.setPkg(name4);
                appItem6.desc = this.descs[3];
                appItem6.category = 3;
                this.apps.add(appItem6);
                ++numApps;
                if (numApps == 1) {
                    this.pkgBuilder.append(name4);
                } else {
                    this.pkgBuilder.append("," + name4);
                }
                if (numApps >= FirstStartActivity.maxApps) {
                    break;
                }
            }
        }
        // Message 4 is sent once the category picks are done, before the slower scan of installed
        // apps.
        this.msgHandler.sendEmptyMessage(4);
        // With fewer than three picks, installed apps fill the rest in the order the package
        // manager returns them; 8192 is GET_UNINSTALLED_PACKAGES.
        if (numApps < 3) {
            List installedApplications = null;
            try {
                installedApplications = packageManager.getInstalledApplications(8192);
            } catch (Exception ex) {
            }
            final int installedCount = (installedApplications != null && installedApplications.size() > 0) ? installedApplications.size() : 0;
            for (int index = 0; index < installedCount && numApps < 3; ++index) {
                final ApplicationInfo applicationInfo = (ApplicationInfo) installedApplications.get(index);
                if (applicationInfo != null && isGmsPackage(applicationInfo.packageName)) {
                    continue;
                }
                PackageInfo installedInfo = null;
                try {
                    installedInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                } catch (Exception ex) {
                }
                // Skips entries with no package info and system apps (FLAG_SYSTEM, bit 0x1); the
                // checks below also skip packages already listed and this app itself.
                if (installedInfo == null || (applicationInfo.flags & 0x1) != 0x0) {
                    continue;
                }
                final String packageName2 = applicationInfo.packageName;
                boolean duplicate = false;
                for (final AppItem existing : (ArrayList<AppItem>) this.apps) {
                    duplicate = existing.pkg.equals(packageName2) ? true : duplicate;
                }
                if (duplicate || this.appContext.getPackageName().equals(packageName2)) {
                    continue;
                }
                String label7 = null;
                Drawable icon7 = null;
                try {
                    label7 = packageManager.getApplicationInfo(packageName2, 0).loadLabel(packageManager).toString();
                    icon7 = installedInfo.applicationInfo.loadIcon(packageManager);
                } catch (Exception ex) {
                }
                try {
                    icon7 = packageManager.getPackageInfo(packageName2, 0).applicationInfo.loadIcon(packageManager);
                } catch (Exception ex) {
                }
                if (label7 == null || icon7 == null || new File("/data/data/" + this.appContext.getPackageName() + "/gameplugins/" + packageName2 + "/PluginInfo").exists()) {
                    continue;
                }
                this.slotPkgs[numApps] = packageName2;
                final AppItem appItem8 = new AppItem(this, (byte) 0);
                appItem8.setPkg(packageName2);
                // The description is taken from slotDescs by slot index, so a fallback pick in
                // slot 1 shows the messaging text; its category stays 0.
                appItem8.desc = slotDescs[numApps];
                this.apps.add(appItem8);
                ++numApps;
            }
        }
        // saved entries are "<package><0|1>" joined by ':'
        final String addedGames = sharedPreferences.getString("addgame", (String) null);
        // Saved entries follow the slot apps, so slotAppCount still marks where they start. An
        // entry's last character gives its check state: "com.a1" means package com.a, checked.
        // Entries of two characters or fewer are ignored.
        if (addedGames != null) {
            for (final String entry : addedGames.split(":")) {
                if (entry != null && entry != "" && entry.length() > 2) {
                    final AppItem appItem9 = new AppItem(this, (byte) 0);
                    appItem9.setPkg(entry.substring(0, entry.length() - 1));
                    appItem9.setChecked("1".equals(entry.substring(entry.length() - 1).trim()));
                    appItem9.desc = this.getResources().getString(this.getResources().getIdentifier("class_generic_desc", "string", this.getPackageName()));
                    this.apps.add(appItem9);
                }
            }
        }
        // When the OK view exists, it gets FinishClickListener and, if the resource is there, the
        // dr_ok background.
        final int identifier = this.getResources().getIdentifier("first_start_ok", "id", packageName);
        if (identifier != 0) {
            (this.okView = (TextView) this.findViewById(identifier)).setOnClickListener((View.OnClickListener) new FinishClickListener(this));
            // The OK button starts hidden.
            this.okView.setVisibility(View.GONE);
            final int identifier2 = this.getResources().getIdentifier("dr_ok", "drawable", packageName);
            if (identifier2 != 0) {
                setBackgroundDrawable((View) this.okView, this.getResources().getDrawable(identifier2));
            }
        }
    }

    /**
     * Starts the swipe service's main action with the home, clean-start and show extras all set to
     * true.
     */
    final void startSwipeService() {
        int mode = 0;
        if (Build.VERSION.SDK_INT >= 11) {
            mode = 4;
        }
        this.getSharedPreferences("platform", mode).getBoolean("AllorHalf", true);
        final Intent intent = new Intent("com.galtenor.kxqp.action.swpmain");
        intent.setComponent(new ComponentName(this.getPackageName(), "com.galtenor.kxqp.swipe.SwipeServicer"));
        intent.putExtra("isHome", true);
        intent.putExtra("cleanStart", true);
        intent.putExtra("show", true);
        intent.setPackage(this.getPackageName());
        this.startService(intent);
    }

    static Dialog clearPermSettingDialog(final FirstStartActivity activity) {
        activity.permSettingDialog = null;
        return null;
    }

    /**
     * Removes every tracked overlay view when a window manager exists, then clears the list in
     * either case.
     */
    final void removeUsageViews() {
        if (this.windowManager != null) {
            for (final View view : (ArrayList<View>) FirstStartActivity.addedViews) {
                this.windowManager.removeView(view);
            }
        }
        FirstStartActivity.addedViews.clear();
    }

    /**
     * Builds the full-screen usage-access dialog once and reuses it, so later calls only show it.
     * The set button uses UsageAccessButtonListener, the back key goes to FinishOnKeyListener, and
     * touches outside do not cancel it. It reads pkgName, which checkStartState sets.
     */
    final void showPermSettingDialog() {
        if (this.permSettingDialog == null) {
            final String packageName = this.getPackageName();
            final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from((Context) this).inflate(this.getResources().getIdentifier("ly_perm_setting", "layout", packageName), (ViewGroup) null);
            viewGroup.findViewById(this.getResources().getIdentifier("perm_setting_content", "id", packageName));
            final View imageView = viewGroup.findViewById(this.getResources().getIdentifier("perm_setting_img", "id", packageName));
            final int identifier = this.getResources().getIdentifier("perm_setting_illustration", "drawable", packageName);
            if (identifier != 0) {
                setBackgroundRes(imageView, identifier, this.getResources());
            }
            final int identifier2 = this.getResources().getIdentifier("tv_perm_setting_set", "id", packageName);
            if (identifier2 != 0) {
                final View setButton = viewGroup.findViewById(identifier2);
                setButton.setVisibility(View.VISIBLE);
                final int identifier3 = this.getResources().getIdentifier("perm_setting_bg", "drawable", this.pkgName);
                if (identifier3 != 0) {
                    setBackgroundDrawable(setButton, this.getResources().getDrawable(identifier3));
                }
                setButton.setOnClickListener((View.OnClickListener) new UsageAccessButtonListener(this));
            }
            final int identifier4 = this.getResources().getIdentifier("No_title", "style", packageName);
            (this.permSettingDialog = new Dialog((Context) this, identifier4)).setContentView((View) viewGroup);
            this.permSettingDialog.setCanceledOnTouchOutside(false);
            this.permSettingDialog.setOnKeyListener(new FinishOnKeyListener(this));
            final Window window = this.permSettingDialog.getWindow();
            // Gravity 17 is center; the width and height take the full display size.
            window.setGravity(17);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            final WindowManager windowManager = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            final int width = windowManager.getDefaultDisplay().getWidth();
            final int height = windowManager.getDefaultDisplay().getHeight();
            attributes.width = width;
            attributes.height = height;
            window.setAttributes(attributes);
        }
        // Shown only when it is not already showing and appContext has been set.
        if (this.permSettingDialog != null && !this.permSettingDialog.isShowing() && this.appContext != null) {
            this.permSettingDialog.show();
        }
    }

    /**
     * The method is synchronized and guarded by a static flag. While a check is in progress,
     * another call only finishes the screen if exit was requested. If the cache list config
     * already exists, the flag is cleared at once; otherwise AppListCacheThread is started with
     * the file and its path.
     */
    final synchronized void checkCacheConfig() {
        if (FirstStartActivity.cacheChecking) {
            if (FirstStartActivity.exitRequested && this != null && !this.isFinishing()) {
                this.finish();
            }
        } else {
            FirstStartActivity.cacheChecking = true;
            final String baseDir = "/data/data/" + this.getPackageName() + "/.dygameres.apps/";
            final String configPath = baseDir + "game_res/3rd/config/cache_list.config";
            final File file = new File(configPath);
            if (file.exists()) {
                FirstStartActivity.cacheChecking = false;
                if (FirstStartActivity.exitRequested && this != null && !this.isFinishing()) {
                    this.finish();
                }
            } else {
                new AppListCacheThread(this, file, configPath).start();
            }
        }
    }

    /**
     * Removes earlier overlay views, then inflates the usage note with a click listener, the app
     * icon and the note text formatted with the app name; showUsageNoteView adds it to the window.
     */
    static void prepareUsageNoteView(final FirstStartActivity activity) {
        new WindowManager.LayoutParams();
        if (activity.windowManager != null) {
            for (final View view : (ArrayList<View>) FirstStartActivity.addedViews) {
                activity.windowManager.removeView(view);
            }
        }
        FirstStartActivity.addedViews.clear();
        final int identifier = activity.appContext.getResources().getIdentifier("usage_note", "layout", activity.appContext.getPackageName());
        activity.usageNoteView = LayoutInflater.from(activity.appContext).inflate(identifier, null);
        activity.usageNoteView.setOnClickListener(new PermissionClickListener(activity));
        final int identifier1 = activity.getResources().getIdentifier("iv_usage_note_app_icon", "id", activity.pkgName);
        final ImageView iconView = (ImageView) activity.usageNoteView.findViewById(identifier1);
        final int identifier2 = activity.getResources().getIdentifier("icon", "drawable", activity.pkgName);
        iconView.setImageDrawable(activity.getResources().getDrawable(identifier2));
        final int identifier3 = activity.getResources().getIdentifier("tv_usage_note", "id", activity.pkgName);
        final TextView noteView = (TextView) activity.usageNoteView.findViewById(identifier3);
        final int identifier4 = activity.getResources().getIdentifier("usage_pemission_note", "string", activity.pkgName);
        final int identifier5 = activity.getResources().getIdentifier("app_name", "string", activity.pkgName);
        noteView.setText(String.format(activity.appContext.getResources().getString(identifier4),
                activity.appContext.getResources().getString(identifier5)));
    }

    /**
     * Joins checked packages with ';': user-added entries from last to first, then checked slots
     * from last to first. The result goes to the service's addApps action together with
     * defaultSetting. Example: slots a and b checked plus added entry x checked give "x;b;a" with
     * count 3. Unlike buildCheckedPkgs, nothing caps the count.
     */
    final void submitCheckedApps() {
        boolean limitReached = false;
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = this.apps.size() - 1; i >= this.slotAppCount(); --i) {
            final AppItem appItem = (AppItem) this.apps.get(i);
            if (appItem.checked) {
                ++count;
                if (count > 1) {
                    sb.append(";").append(appItem.pkg);
                } else {
                    sb.append(appItem.pkg);
                }
                for (int j = 0; j < this.blockedPkgs.length; ++j) {
                    if (this.blockedPkgs[j].equals(appItem.pkg)) {
                        this.tumblrFound = true;
                        break;
                    }
                }
            }
        }
        final boolean[] slotChecked = this.slotChecked;
        for (int k = slotChecked.length - 1; k >= 0; --k) {
            if (slotChecked[k]) {
                if (this.slotPkgs[k] != null) {
                    ++count;
                    if (count > 1) {
                        sb.append(";").append(this.slotPkgs[k]);
                    } else {
                        sb.append(this.slotPkgs[k]);
                    }
                    for (int l = 0; l < this.blockedPkgs.length; ++l) {
                        if (this.tumblrFound) {
                            break;
                        }
                        if (this.blockedPkgs[l].equals(this.slotPkgs[k])) {
                            this.tumblrFound = true;
                            break;
                        }
                    }
                }

            }
        }
        // moreNeeded is true only for three or fewer packages with no blocked one among them: the
        // example above gives true, and a fourth checked entry gives false.
        if (count <= 3 && !this.tumblrFound) {
            limitReached = true;
        }
        this.moreNeeded = limitReached;
        // If nothing is checked, no request is sent and no messages are queued.
        if (sb.length() <= 0) {
            if (this.apps.size() > 3) {
            }
        } else {
            final Intent intent = new Intent("com.galtenor.kxqp.action.addApps");
            intent.setComponent(new ComponentName(this.appContext.getPackageName(), "com.galtenor.kxqp.SmtServService"));
            Log.d(FirstStartActivity.logTag, "addApps(): " + sb.toString());
            intent.putExtra("pkgs", sb.toString());
            intent.putExtra("defSet", FirstStartActivity.defaultSetting);
            this.appContext.startService(intent);
            // Message 1 runs at 1000 ms and message 2 at 1200 ms, so 1 comes first; earlier queued
            // copies are removed so repeated calls do not stack them.
            this.msgHandler.removeMessages(2);
            final Message obtainMessage = this.msgHandler.obtainMessage(2);
            this.msgHandler.sendMessageDelayed(obtainMessage, 1200L);
            this.msgHandler.removeMessages(1);
            final Message obtainMessage2 = this.msgHandler.obtainMessage(1);
            this.msgHandler.sendMessageDelayed(obtainMessage2, 1000L);
        }
    }

    /**
     * Must follow prepareUsageNoteView, which creates usageNoteView. Adds it as a system-alert
     * overlay that takes no focus and lets touches outside it pass through.
     */
    static void showUsageNoteView(final FirstStartActivity activity) {
        FirstStartActivity.addedViews.add(activity.usageNoteView);
        if (activity.windowManager == null) {
            activity.windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT depends on the overlay op read by checkOverlayOp.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.windowManager.getDefaultDisplay().getMetrics(metrics);
        final int heightPixels = metrics.heightPixels;
        final int statusBarHeight = Resources.getSystem()
                .getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
        params.x = 0;
        // Placed below the status bar: with a 1920-pixel display and a 72-pixel status bar, y is
        // 72 and the height is 1848.
        params.y = statusBarHeight;
        params.width = metrics.widthPixels;
        params.height = heightPixels - statusBarHeight;
        params.gravity = 17;
        activity.windowManager.addView(activity.usageNoteView, params);
    }

    /**
     * Checks usage access first; if it is missing on API 21 or later the permission dialog is
     * shown, otherwise the checked apps are submitted at once.
     */
    static void checkUsagePermission(final FirstStartActivity activity) {
        if (!FirstStartActivity.usageGranted && getForegroundPackage(activity.appContext) != null) {
            FirstStartActivity.usageGranted = true;
        }
        if (!FirstStartActivity.usageGranted && Build.VERSION.SDK_INT >= 21) {
            final String packageName = activity.appContext.getPackageName();
            final int identifier = activity.appContext.getResources().getIdentifier("usage_pemission_grant", "string", packageName);
            activity.appContext.getResources().getString(identifier);
            final int identifier1 = activity.appContext.getResources().getIdentifier("grant", "string", packageName);
            activity.appContext.getResources().getString(identifier1);
            final int identifier2 = activity.appContext.getResources().getIdentifier("set_later", "string", packageName);
            activity.appContext.getResources().getString(identifier2);
            activity.showPermSettingDialog();
        } else {
            activity.submitCheckedApps();
        }
    }

    /**
     * Writes use_ignored = 1 to "hello" with commit, so the value is stored by the time the call
     * returns.
     */
    static void markUseIgnored(final FirstStartActivity activity) {
        final SharedPreferences.Editor editor = activity.getSharedPreferences("hello", (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("use_ignored", 1);
        editor.commit();
    }

    static Dialog clearStandDialog(final FirstStartActivity activity) {
        activity.standDialog = null;
        return null;
    }

    /**
     * Returns the external .dygameres.apps directory when storage is mounted, else this app's data
     * directory; both end with '/'.
     */
    public final String getResDir() {
        final String packageName = this.getPackageName();
        String resDir = null;
        if (Environment.getExternalStorageState().equals("mounted")) {
            resDir = Environment.getExternalStorageDirectory().toString() + "/.dygameres.apps/";
        }
        if (resDir == null) {
            return "/data/data/" + packageName + "/";
        }
        return resDir;
    }

    /**
     * The dialog is built once, so message and sureText are read only on the first call and later
     * calls show the first text again. A null sureText hides the sure button; the cancel button is
     * always hidden.
     */
    public final void showStandDialog(final String message, final String sureText) {
        if (this.standDialog == null) {
            final String packageName = this.getPackageName();
            final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from((Context) this).inflate(this.getResources().getIdentifier("ly_stand_dialog", "layout", packageName), (ViewGroup) null);
            final View dialogLayout = viewGroup.findViewById(this.getResources().getIdentifier("std_ll_dialog", "id", packageName));
            final int identifier = this.getResources().getIdentifier("dr_border_dialog", "drawable", packageName);
            if (identifier != 0) {
                setBackgroundRes(dialogLayout, identifier, this.getResources());
            }
            ((TextView) viewGroup.findViewById(this.getResources().getIdentifier("std_tx_message", "id", packageName))).setText((CharSequence) message);
            final int identifier2 = this.getResources().getIdentifier("std_bt_sure", "id", packageName);
            if (identifier2 != 0) {
                final View sureButton = viewGroup.findViewById(identifier2);
                if (sureText != null) {
                    sureButton.setVisibility(View.VISIBLE);
                    if (sureButton instanceof TextView) {
                        ((TextView) sureButton).setText((CharSequence) sureText);
                    }
                    // The sure button hands the click to UsageAccessDialogListener with 1.
                    sureButton.setOnClickListener((View.OnClickListener) new UsageAccessDialogListener(this, 1));
                } else {
                    sureButton.setVisibility(View.GONE);
                }
            }
            final int identifier3 = this.getResources().getIdentifier("std_bt_cancel", "id", packageName);
            if (identifier3 != 0) {
                viewGroup.findViewById(identifier3).setVisibility(View.GONE);
            }
            final int identifier4 = this.getResources().getIdentifier("dr_fold_dialog_bg", "drawable", packageName);
            if (identifier4 != 0) {
                setBackgroundRes(viewGroup, identifier4, this.getResources());
            }
            final int identifier5 = this.getResources().getIdentifier("custom_dialog_theme", "style", packageName);
            (this.standDialog = new Dialog((Context) this, identifier5)).setContentView((View) viewGroup);
            this.standDialog.setCanceledOnTouchOutside(false);
            this.standDialog.setOnKeyListener(new FinishOnDialogKeyListener(this));
            final Window window = this.standDialog.getWindow();
            window.setGravity(17);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            final WindowManager windowManager = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            final int width = windowManager.getDefaultDisplay().getWidth();
            final int height = windowManager.getDefaultDisplay().getHeight();
            attributes.width = width;
            attributes.height = height;
            window.setAttributes(attributes);
        }
        if (this.standDialog != null && !this.standDialog.isShowing() && this.appContext != null) {
            this.standDialog.show();
        }
    }

    /**
     * Counts the slot apps, which fill the first entries of the list in order.
     */
    private int slotAppCount() {
        int count = 0;
        for (int i = 0; i < this.slotPkgs.length; ++i) {
            if (this.slotPkgs[i] != null) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public void finish() {
        int mode = 0;
        // super.finish runs first and the list is saved after it. An empty list, or one holding
        // only slot apps, writes nothing, so the previous "addgame" value stays.
        super.finish();
        if (this.apps == null || this.apps.size() == 0) {
            return;
        }
        StringBuffer sb = null;
        // Entries after the slot apps are persisted, and the slot apps are the auto-picked ones
        // that are rebuilt on every start. Each saved entry is the package followed by 1 if
        // checked or 0 if not, joined by ':'. Example: "com.a1:com.b0".
        for (int i = this.slotAppCount(); i < this.apps.size(); ++i) {
            final AppItem appItem = (AppItem) this.apps.get(i);
            if (sb == null) {
                sb = new StringBuffer(new StringBuilder().append(appItem.pkg).append(appItem.checked ? 1 : 0).toString());
            } else {
                sb.append(new StringBuilder(":").append(appItem.pkg).append(appItem.checked ? 1 : 0).toString());
            }
        }
        if (sb != null) {
            if (Build.VERSION.SDK_INT < 11) {
                mode = 0;
            } else {
                mode = 4;
            }
            this.getSharedPreferences("hello", mode).edit().putString("addgame", sb.toString()).commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 314 matches requestCode 0x13a, and usage access is checked again. If it is granted and
        // the permission flow is off, pendingResult and message 6 pass the result on. If it is not
        // granted, message 5 follows after one second, with arg1 set to 1 when the flow is off.
        if (requestCode == 314) {
            if (!FirstStartActivity.usageGranted && getForegroundPackage((Context) this.appContext) != null) {
                FirstStartActivity.usageGranted = true;
            }
            if (FirstStartActivity.usageGranted) {
                if (!FirstStartActivity.permissionFlow) {
                    this.pendingResult = true;
                    this.msgHandler.removeMessages(6);
                    this.msgHandler.sendEmptyMessage(6);
                }
            } else {
                this.msgHandler.removeMessages(5);
                final Message obtainMessage = this.msgHandler.obtainMessage(5);
                if (!FirstStartActivity.permissionFlow) {
                    this.pendingResult = true;
                    obtainMessage.arg1 = 1;
                }
                this.msgHandler.sendMessageDelayed(obtainMessage, 1000L);
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.appContext = (Context) this;
        // onCreate ends with either result, because checkStartState has already chosen what the
        // screen does.
        if (this.checkStartState()) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when checkStartState took the branch that registered the receiver.
        if (FirstStartActivity.receiverRegistered) {
            this.unregisterReceiver(this.actionReceiver);
        }
        if (this.permSettingDialog != null) {
            this.permSettingDialog.dismiss();
            this.permSettingDialog = null;
        }
        if (this.standDialog != null) {
            this.standDialog.dismiss();
            this.standDialog = null;
        }
        try {
            final AnalyticsManager analyticsManager = AnalyticsManager.getInstance((Context) this);
            try {
                if (analyticsManager.tracker != null) {
                    analyticsManager.tracker.d();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Drops a pending message 5 so that it does not run after the screen is gone.
        this.msgHandler.removeMessages(5);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Runs the start check again, so a new intent can rebuild the list or close the screen.
        this.checkStartState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.stopped = false;
        // These checks run only on the list screen, that is, after navigation and before the guide
        // has been viewed.
        if (this.navShown) {
            if (!this.guideViewed) {
                if (this.appAdapter != null) {
                    this.appAdapter.notifyDataSetChanged();
                }
                if (!FirstStartActivity.usageGranted && getForegroundPackage((Context) this.appContext) != null) {
                    FirstStartActivity.usageGranted = true;
                }
                FirstStartActivity.appOpsResult = this.checkOverlayOp();
                // If the overlay op is ignored, the stand dialog shows the formatted grant text
                // with an exit button; otherwise any open stand or tip dialog is closed.
                if (FirstStartActivity.appOpsResult == 1) {
                    final boolean usageGranted = FirstStartActivity.usageGranted;
                    final String packageName = this.appContext.getPackageName();
                    final int identifier = this.appContext.getResources().getIdentifier("float_window_permission_grant", "string", packageName);
                    final int identifier2 = this.appContext.getResources().getIdentifier("app_name", "string", packageName);
                    final String format = String.format(this.appContext.getResources().getString(identifier), this.appContext.getResources().getString(identifier2));
                    final int identifier3 = this.appContext.getResources().getIdentifier("exit_now", "string", packageName);
                    final String exitText = this.appContext.getResources().getString(identifier3);
                    this.showStandDialog(format, exitText);
                } else {
                    if (this.standDialog != null && this.standDialog.isShowing() && !this.isFinishing()) {
                        this.standDialog.dismiss();
                        this.standDialog = null;
                    }
                    if (this.tipDialog != null && this.tipDialog.isShowing() && !this.isFinishing()) {
                        this.tipDialog.dismiss();
                        this.tipDialog = null;
                    }
                }
                // In the permission flow, the usage dialog is shown from API 21 while access is
                // missing and the overlay op is not ignored. Outside that flow, a pending result
                // is passed on through message 6 once access is granted.
                if (FirstStartActivity.permissionFlow) {
                    if (FirstStartActivity.appOpsResult != 1 && !FirstStartActivity.usageGranted && Build.VERSION.SDK_INT >= 21) {
                        final String packageName2 = this.appContext.getPackageName();
                        final int identifier4 = this.appContext.getResources().getIdentifier("usage_pemission_grant", "string", packageName2);
                        this.appContext.getResources().getString(identifier4);
                        final int identifier5 = this.appContext.getResources().getIdentifier("grant", "string", packageName2);
                        this.appContext.getResources().getString(identifier5);
                        this.showPermSettingDialog();
                    }
                } else if (FirstStartActivity.usageGranted && this.pendingResult) {
                    this.msgHandler.removeMessages(6);
                    this.msgHandler.sendEmptyMessage(6);
                }
                // Once access is granted the usage dialog is closed, and overlay notes are removed
                // on every resume that reaches here.
                if (FirstStartActivity.usageGranted && this.permSettingDialog != null && this.permSettingDialog.isShowing() && !this.isFinishing()) {
                    this.permSettingDialog.dismiss();
                    this.permSettingDialog = null;
                }
                this.removeUsageViews();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.stopped = true;
    }

    /**
     * Suggested apps come first (one per non-null slotPkgs entry), then the user's added entries;
     * the add-more row is kept apart in addMoreItem.
     */
    ArrayList apps;
    ArrayList extraApps;
    private AlertDialog alertDialog;
    private AlertDialog confirmDialog;
    int pendingCount;
    boolean readyFlag;
    boolean moreNeeded;
    private View.OnClickListener clickListener;
    CompoundButton.OnCheckedChangeListener checkListener;
    AppAdapter appAdapter;
    private BroadcastReceiver actionReceiver;
    AppItem addMoreItem;

    // The members below were missing from both versions of this screen and are written from their callers.
    /** Keys (packages) of the checked slot rows. */
    Set selectedKeys = new HashSet();
    /** Set by nobody in this tree: the screen is opened from the guide only. */
    static boolean fromHome = false;

    /** The init service was started for this process, so message 0 is not queued again. */
    final void onServiceStarted() {
        FirstStartActivity.guideShown = true;
    }

    /** Back to this app's start screen, leaving this one. */
    final void returnToHome() {
        // Opens this app's launch activity when the package manager returns one, and closes this
        // screen in either case.
        final Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if (intent != null) {
            this.startActivity(intent);
        }
        this.finish();
    }

    /** One row of the list: a suggested or added app, or the "add more" row. */
    static final class AppItem {
        final FirstStartActivity outer;
        Drawable icon;
        String name;
        String desc;
        int category;
        String pkg;
        boolean checked;

        AppItem(final FirstStartActivity outer, final byte unused) {
            this.outer = outer;
        }

        /** Sets the package and loads its label and icon. */
        final void setPkg(final String pkg) {
            // If the lookup fails, name falls back to the package and icon stays null.
            this.pkg = pkg;
            final PackageManager packageManager = this.outer.getPackageManager();
            try {
                final ApplicationInfo info = packageManager.getApplicationInfo(pkg, 0);
                this.name = info.loadLabel(packageManager).toString();
                this.icon = info.loadIcon(packageManager);
            } catch (Exception ex) {
                this.name = pkg;
            }
        }

        final void setChecked(final boolean checked) {
            this.checked = checked;
        }
    }

    static final class ViewHolder {
        CheckBox checkBox;
        Object key;
    }

    /** The apps, then the "add more" row. */
    static final class AppAdapter extends android.widget.BaseAdapter {
        final FirstStartActivity outer;

        AppAdapter(final FirstStartActivity outer) {
            this.outer = outer;
        }

        @Override
        public int getCount() {
            // One extra row for the add-more item, which getItem returns for the last position.
            return this.outer.apps.size() + 1;
        }

        @Override
        public Object getItem(final int position) {
            return position < this.outer.apps.size() ? this.outer.apps.get(position) : this.outer.addMoreItem;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used. The add-more row
            // hides its check box and uses OuterClickListener; other rows show their checked
            // state, report changes to checkListener, and toggle through ItemCheckClickListener
            // with their position and holder.
            final View row = inflateLayout(this.outer, "first_start_item");
            final String packageName = this.outer.getPackageName();
            final AppItem item = (AppItem) this.getItem(position);
            ((ImageView) row.findViewById(this.outer.getResources().getIdentifier("iv_app_icon", "id", packageName))).setImageDrawable(item.icon);
            ((TextView) row.findViewById(this.outer.getResources().getIdentifier("tv_app_name", "id", packageName))).setText(item.name);
            ((TextView) row.findViewById(this.outer.getResources().getIdentifier("tv_app_desc", "id", packageName))).setText(item.desc);
            final ViewHolder holder = new ViewHolder();
            holder.checkBox = (CheckBox) row.findViewById(this.outer.getResources().getIdentifier("cb_app", "id", packageName));
            holder.key = item.pkg;
            row.setTag(holder);
            if (item == this.outer.addMoreItem) {
                holder.checkBox.setVisibility(View.GONE);
                row.setOnClickListener(new OuterClickListener(this));
            } else {
                holder.checkBox.setChecked(item.checked);
                holder.checkBox.setOnCheckedChangeListener(this.outer.checkListener);
                row.setOnClickListener(new ItemCheckClickListener(this, position, holder));
            }
            return row;
        }
    }
}
