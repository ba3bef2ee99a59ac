/*
 * Builds the ordered list of hosted apps from per-uid XML app-list configs in the cache directory.
 * It also copies jars bundled in the assets into a private cache directory and passes them to a
 * class-loader helper found by reflection. One shared instance, made by obtainInstance or
 * getInstance, parses a component config into compConfigs when it is built, and parseAppList uses
 * that map as an icon fallback. parseAppList filters entries by type and by files on disk, picks
 * an icon, drops some duplicates, orders the result by a saved priority string, and may start a
 * background reinstall. Jar versions are kept in the "platform" preferences so a newer bundled jar
 * replaces the stored copy.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.SmtServService;
import com.brabezo.core.util.helper.IconLoader;
import com.brabezo.core.util.helper.JarLoadCallback;
import com.brabezo.core.util.AppInfo;
import com.brabezo.core.util.PathHelper;
import com.brabezo.core.util.PluginManager;
import com.brabezo.core.util.NetworkUtil;
import com.brabezo.core.util.ReflectUtil;
import com.brabezo.core.util.AppListConverter;
import com.brabezo.core.util.PrefUtil;
import com.brabezo.core.InstallManager;
import com.brabezo.core.ContextHolder;
import com.brabezo.core.StorageUtil;
import com.brabezo.core.ShortcutItem;
import com.brabezo.core.CacheManager;
import com.brabezo.core.AppManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InitialData {
    /**
     * The one shared instance. Whichever factory runs first decides its context; later calls
     * return it and ignore their arguments.
     */
    private static InitialData instance;
    private Activity activity;
    private Context context;
    /**
     * Static, but each constructor overwrites it from the "gameCenterFirstStart" preference, which
     * defaults to true.
     */
    private static boolean firstStart = true;
    private boolean checked = false;
    /**
     * Set to true at the start of every parseAppList call and cleared there only when the returned
     * list is non-empty.
     */
    private boolean listDirty = true;
    private long startTime = 0;
    /**
     * True while a reinstall thread started by reinstallAppsForUid runs; read and written only
     * under this instance's monitor.
     */
    private boolean reinstalling = false;

    /**
     * Bit n is set while a reinstall thread for uid n is pending, e.g. uid 2 sets 0b100; the
     * thread clears its own bit when it ends.
     */
    private int uidMask = 0;

    private InitialData(Activity activity) {
        this.activity = activity;
        this.context = activity;
        // AppManager is initialised before loadCacheList runs, since the config lookups below go
        // through the same context.
        AppManager.getIntance().init(activity);
        if (activity != null) {
            // On HONEYCOMB and later MODE_MULTI_PROCESS is used so that this read sees values
            // written by other processes; older versions fall back to MODE_PRIVATE.
            SharedPreferences sp = activity.getSharedPreferences("extractInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);
            firstStart = sp.getBoolean("gameCenterFirstStart", true);
        }
        startTime = System.currentTimeMillis();
        loadCacheList();
    }

    /**
     * Builds from a plain Context and leaves activity null; parseAppList's reinstall step still
     * runs when the passed context is itself an Activity.
     */
    private InitialData(Context cxt) {
        this.context = cxt;
        AppManager.getIntance().init(this.context);
        if (this.context != null) {
            SharedPreferences sp = this.context.getSharedPreferences("extractInfo",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);
            firstStart = sp.getBoolean("gameCenterFirstStart", true);
        }
        startTime = System.currentTimeMillis();
        loadCacheList();
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot create two instances.
     */
    public static synchronized InitialData obtainInstance(Activity activity) {
        if (instance == null) {
            instance = new InitialData(activity);
        }
        return instance;
    }

    /**
     * Shares the same instance and lock as obtainInstance, so mixing the two factories still
     * yields a single object.
     */
    public static synchronized InitialData getInstance(Context cxt) {
        if (instance == null) {
            instance = new InitialData(cxt);
        }
        return instance;
    }

    /**
     * Returns a hidden directory at the root of external storage when it is mounted, otherwise the
     * app's private data directory; both results end with "/".
     */
    public static String getStorageDir(Context context) {
        String storageDir;
        String packageName = context.getPackageName();
        // Example: with data dir name "abc" mounted storage gives "<external root>/.abc/";
        // unmounted storage gives "/data/data/<package>/".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory().toString() + "/." + CacheManager.getInstance().getDataDirName() + "/";
        } else {
            storageDir = "/data/data/" + packageName + "/";
        }
        return storageDir;
    }

    /**
     * Reads an int from the app's manifest meta-data under the capitalised name plus "Version", so
     * "plugin" reads "PluginVersion". Any exception, including absent meta-data, is logged and
     * yields 0.
     */
    public int getCompVersion(String componetName) {
        int version = 0;
        String md = capitalize(componetName);
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = info.metaData.getInt(md + "Version");
        } catch (Exception e) {
            Log.d("InitialData", "getCompVersion e:" + e);
        }

        return version;
    }

    /**
     * One glist entry of cache_list.config, keyed by its glib value in compConfigs; parseAppList
     * reads its iconPath as a fallback icon.
     */
    class ComponentInfo {
        public String libName;
        public String gameName;
        public int version;
        public String versionName;
        public String iconPath;
        public int flag;

        public ComponentInfo(String libName, String gameName, int version, String versionName,
                             String iconPath, int flag) {
            this.libName = libName;
            this.gameName = gameName;
            this.version = version;
            this.versionName = versionName;
            this.iconPath = iconPath;
            this.flag = flag;
        }
    }

    /**
     * Filled once by loadCacheList. parseAppList removes an entry whose app-list ppath is "0", so
     * that entry's icon is no longer used as a fallback.
     */
    private Map<String, ComponentInfo> compConfigs = new HashMap<String, ComponentInfo>();
    /**
     * Guards loadCacheList against running again while a parse is in progress; reset on every exit
     * path after it is set.
     */
    private boolean parsing = false;

    private void loadCacheList() {
        if (parsing) { //是否正在解析
            return;
        }
        CacheManager cm = CacheManager.getInstance();
        cm.init(context);
        // The component list lives under the cache root rather than the ABI-specific root used for
        // app lists.
        String cfgPath = cm.getCacheRootPath() + "game_res/3rd/config/" + "cache_list.config";
        File listFile = new File(cfgPath);
        // Once the map holds entries the file is not read again; it is re-read only if every entry
        // has been removed.
        if (compConfigs.size() > 0) {
            return;
        }
        parsing = true;
        if (listFile.exists()) {
            // Lines are joined without separators, which is enough for attribute-only XML but
            // drops line breaks inside values.
            String xml = "";
            InputStreamReader inputStreamReader = null;
            try {
                inputStreamReader = new InputStreamReader(new FileInputStream(listFile), "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    xml += line;
                }
                inputStreamReader.close();
            } catch (Exception e) {
                Log.d("InitialData", "e=" + e);
            } finally {
                closeQuietly(inputStreamReader);
            }

            context.getPackageManager();

            InputStream is;
            try {
                // An empty or whitespace-only file leaves compConfigs empty, so the next
                // loadCacheList call will try again.
                if (xml == null || xml.trim().equals("")) {
                    parsing = false;
                    return;
                }

                is = new ByteArrayInputStream(xml.getBytes());
            } catch (Exception e) {
                Log.d("InitialData", "parseAppDetails e" + e);
                e.printStackTrace();
                parsing = false;
                return;
            }

            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setInput(is, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
                        .next()) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Only glist start tags carry data; every other event is passed over.
                            if (parser.getName().equalsIgnoreCase("glist")) {
                                String gver = parser.getAttributeValue(null, "gver");
                                String gvname = parser.getAttributeValue(null, "gvname");
                                String gname = parser.getAttributeValue(null, "gname");
                                String glib = parser.getAttributeValue(null, "glib");
                                String gsavepath = parser.getAttributeValue(null, "savepath");
                                String gpptah = parser.getAttributeValue(null, "ppath");
                                String flagStr = parser.getAttributeValue(null, "flag");

                                // Both numbers default to 0. A non-numeric gver also skips parsing
                                // flag, so "x" and "3" give version 0 and flag 0.
                                int gver_int = 0;
                                int flagInt = 0;
                                try {
                                    gver_int = Integer.parseInt(gver);
                                    try {
                                        flagInt = Integer.parseInt(flagStr);
                                    } catch (Exception e) {

                                    }
                                } catch (Exception e) {

                                }

                                ComponentInfo comp = new ComponentInfo(glib, gname, gver_int, gvname, gpptah, flagInt);
                                // A repeated glib replaces the earlier entry, so the last one in
                                // the file wins.
                                compConfigs.put(glib, comp);
                            }
                            break;

                        default:
                            break;
                    }

                }

                is.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached both when the file is missing and after parsing, so a missing file leaves the
        // map empty.
        parsing = false;
    }

    /**
     * Finds one app by package name in the uid's list for the chosen ABI; parsing runs every
     * parseAppList side effect, such as status rewrites and reinstalls.
     */
    public AppInfo findApp(int gtype, int uid, String pkg, boolean b64) {
        CacheManager cm = CacheManager.getInstance();
        cm.init(context);
        String configName = "app_list";
        // Uid 0 uses "app_list.config"; uid 3 uses "app_list3.config".
        if (uid > 0) {
            configName = configName + uid;
        }


        configName += ".config";
        String cfgPath = cm.getAbiRootPath(b64) + "game_res/3rd/config/" + configName;

        // An empty package name returns null before any file is read; unlike getDownloadedApps, no
        // arm64 override directory is consulted.
        ArrayList<AppInfo> apps = TextUtils.isEmpty(pkg) ? null : parseAppList(cfgPath, gtype, uid, b64);
        if (apps == null) {
            return null;
        }
        Iterator<AppInfo> it = apps.iterator();
        String pkgName;
        while (it.hasNext()) {
            AppInfo app = it.next();
            pkgName = app.getAppPackageName();
            if (pkg.equals(pkgName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Type -1 means no type filter; uid 0 is the primary space.
     */
    public ArrayList<AppInfo> getAllApps() {
        return getApps(-1, 0);
    }

    /**
     * Limits the primary-space list to one game type.
     */
    public ArrayList<AppInfo> getAppsOfType(int gtype) {
        return getApps(gtype, 0);
    }

    /**
     * @Description gtype:-1获取全部
     */
    public ArrayList<AppInfo> getApps(int gtype, int uid) {
        // The 32-bit list comes first. The 64-bit list is added only with a network connection,
        // and only then is the combined order saved.
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        apps.addAll(getDownloadedApps(gtype, uid, false));
        if (NetworkUtil.isAvailable(context)) {
            // Called only with network because parseAppList deletes the 64-bit list file when
            // asked for it offline.
            apps.addAll(getDownloadedApps(gtype, uid, true));
            saveAppOrderForUid(context, apps, uid);
        }
        return apps;
    }

    /**
     * Resolves the uid's config path and parses it. For 64-bit, a non-empty directory from
     * PathHelper replaces the ABI root.
     */
    public ArrayList<AppInfo> getDownloadedApps(int gtype, int uid, boolean b64) {
        CacheManager cm = CacheManager.getInstance();
        cm.init(context);
        String configName = "app_list";
        if (uid > 0) {
            configName = configName + uid;
        }

        configName += ".config";
        String cfgPath = cm.getAbiRootPath(b64) + "game_res/3rd/config/" + configName;
        // The override applies only when the directory exists and contains at least one file;
        // otherwise the path built above is used.
        if (b64) {
            String verPath = PathHelper.getArm64ConfigDir(context);
            File dir = new File(verPath);
            if (!TextUtils.isEmpty(verPath) && dir.exists() && dir.listFiles().length > 0) {
                cfgPath = verPath + configName;
            }
        }
        Log.d("InitialData", "getMDownloadedAppList: " + cfgPath);
        return parseAppList(cfgPath, gtype, uid, b64);
    }

    /**
     * Reads one app-list config and returns its entries ordered by the saved priority string. It
     * filters by type and on-disk presence, chooses icons and rewrites statuses, and it may start
     * a reinstall thread.
     */
    ArrayList<AppInfo> parseAppList(String cfgPath,
                                            int gtype, int uid, boolean b64) {
        // Holds "pref_key_shortcut_game_list_priority", which orders the result at the end.
        SharedPreferences appinfo = context.getSharedPreferences("shortcutinfo", Activity.MODE_PRIVATE);
        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        ArrayList<AppInfo> sortedAppInfos = new ArrayList<AppInfo>();
        ArrayList<String> newlyInstalledApks = new ArrayList<String>();
        File listFile = new File(cfgPath);
        // Offline, a 64-bit request deletes the list file and returns an empty list without
        // ordering or reinstalling.
        if (b64 && !NetworkUtil.isAvailable(context)) {
            Log.d("InitialData", "delete b64 false");
            listFile.delete();
            return appInfos;
        }
        listDirty = true;
        // cleared once an asset icon cannot be found
        boolean assetIconAvailable = true;
        AppManager am = AppManager.getIntance();
        CacheManager cm = CacheManager.getInstance();
        am.init(context);
        cm.init(context);
        // A missing file skips parsing, so the ordering step below sees no apps and the result is
        // empty.
        if (listFile.exists()) {
            String xml = "";
            InputStreamReader inputStreamReader = null;
            try {
                inputStreamReader = new InputStreamReader(new FileInputStream(listFile), "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    xml += line;
                }
                inputStreamReader.close();
            } catch (Exception e) {
                Log.d("InitialData", "e=" + e);
            } finally {
                closeQuietly(inputStreamReader);
            }

            context.getPackageManager();

            InputStream is;
            try {
                // An empty file returns here, skipping the priority reset and the newInstalled and
                // reinstall steps at the end.
                if (xml == null || xml.trim().equals("")) {
                    return sortedAppInfos;
                }
                // Bare "&" is escaped only when the text contains no "&amp;" anywhere. gpath is
                // unescaped again below.
                if (!xml.contains("&amp;")) {
                    xml = xml.replaceAll("&", "&amp;");
                }

                is = new ByteArrayInputStream(xml.getBytes());
            } catch (Exception e) {
                Log.d("InitialData", "parseLocalAppListConfig e" + e);
                e.printStackTrace();
                return appInfos;
            }

            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setInput(is, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
                        .next()) {
                    // A NumberFormatException caught here drops only the current entry and parsing
                    // goes on. Any other exception reaches the outer handler and ends the parse
                    // with the entries collected so far.
                    try {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("glist")) {
                                String gid = parser.getAttributeValue(null, "gid");

                                String gver = parser.getAttributeValue(null, "gver");

                                String gname = parser.getAttributeValue(null, "gname");

                                String glib = parser.getAttributeValue(null, "glib");
                                String gsavepath = parser.getAttributeValue(null, "savepath");
                                String gpath = parser.getAttributeValue(null, "gpath").replaceAll("&amp;", "&");
                                String gtypenew = parser.getAttributeValue(null, "gtype");
                                String patch = parser.getAttributeValue(null, "patch");

                                String gsize = parser.getAttributeValue(null, "gsize");
                                String patch_omd5 = parser.getAttributeValue(null, "omd5");
                                String patch_dmd5 = parser.getAttributeValue(null, "dmd5");
                                String gstatus = parser.getAttributeValue(null, "dstatus");

                                String gflag = parser.getAttributeValue(null, "flag");
                                String gtime = parser.getAttributeValue(null, "gtime");
                                String sid = parser.getAttributeValue(null, "gsid");
                                String forceUpdate = parser.getAttributeValue(null, "gfup");
                                // A missing, empty or literal "null" gfup becomes "0", which later
                                // means no forced update.
                                forceUpdate = forceUpdate == null || forceUpdate.length() == 0 || "null".equals(forceUpdate) ? "0" : forceUpdate;
                                // Without gsid the game id is used. With neither, Long.parseLong
                                // fails later and only this entry is dropped.
                                sid = sid == null ? gid : sid;

                                if (gname != null) {
                                    gname.replaceAll("&amp;", "&");
                                }
                                // Example: cfgPath ".../game_res/3rd/config/app_list.config" gives
                                // folderPath ".../game_res/3rd/config", and the default savepath
                                // becomes ".../game_res/3rd/jar/<glib>.jar".
                                String folderPath = cfgPath.substring(0, cfgPath.lastIndexOf("/"));
                                String glibPath = folderPath + "/" + glib + ".cfg";
                                if (gsavepath == null || gsavepath.length() == 0) {
                                    gsavepath = folderPath.substring(0, folderPath.lastIndexOf("/")) + "/jar/" + glib + ".jar";
                                }
                                // skip: the entry is not listed; ignored: the plugin file is already in place
                                boolean skip = false;
                                boolean ignored = false;
                                //游戏安装包是否存在
                                if (gsavepath != null && !(new File(gsavepath)).exists()) {
                                    // When the save file is missing, a path with "/ready/" is
                                    // retried without it, and other paths are retried with "/jar/"
                                    // changed to "/ready/jar/"; the entry is skipped if neither
                                    // exists. Type 5 instead asks AppManager for a plugin path.
                                    if (gsavepath.contains("/ready/")) {
                                        gsavepath = gsavepath.replace("/ready/", "/");
                                        if (!(new File(gsavepath)).exists()) {
                                            skip = true;
                                        }
                                    } else if (gtypenew != null && Integer.parseInt(gtypenew) == 5) {
                                        gsavepath = AppManager.getIntance().getPluginPath(glib);
                                        // The plugin counts as in place when its file exists and,
                                        // for 32-bit lists, a PluginInfo file exists under
                                        // gameplugins/, with a "<uid>/" level for uid above 0.
                                        if (gsavepath != null && new File(gsavepath).exists() && (b64 || new File("/data/data/" + context.getPackageName()
                                                + "/gameplugins/" + (uid > 0 ? (uid + "/") : "") + glib + "/PluginInfo").exists())) {
                                            ignored = true;
                                        } else if (gstatus != null && !gstatus.equals(String.valueOf(8)) && !TextUtils.equals(gtypenew, "5")) {
                                            skip = true;
                                        }
                                    } else {
                                        gsavepath = gsavepath.replace("/jar/", "/ready/jar/");
                                        if (!(new File(gsavepath)).exists()) {
                                            skip = true;
                                        }
                                    }
                                } else if (gtypenew != null && Integer.parseInt(gtypenew) >= 0
                                        && Integer.parseInt(gtypenew) != gtype
                                        && (gsavepath != null && gsavepath.contains("game_res/3rd/"))) {
                                    // Reached only when the save file exists. With gtype -1, as
                                    // from getAllApps, every entry of type 0 or more stored under
                                    // game_res/3rd/ is skipped here, because no such type equals
                                    // -1.
                                    skip = true;
                                }
                                if (ignored) {
                                    // a plugin file without registered plugin info is installed again
                                    try {
                                        // A plugin file with no registered plugin info becomes a
                                        // reinstall candidate; a lookup that throws is treated the
                                        // same way.
                                        if (PluginManager.getInstance().getPluginInfo(glib, 0) == null) {
                                            ignored = false;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        ignored = false;
                                    }
                                    // Candidates are collected only when the context is an
                                    // Activity, and their resolved save path is written back to
                                    // the config for the current uid.
                                    if (context instanceof Activity && !ignored) {
                                        newlyInstalledApks.add(gsavepath);
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("savepath", gsavepath);
                                        cm.updateAppConfig("", glib, map, cm.getCurrentUid());
                                    }
                                }
                                // With a concrete gtype, any entry of another type is dropped,
                                // whatever the file checks above decided.
                                if (gtypenew != null && gtype >= 0 && Integer.parseInt(gtypenew) != gtype) {
                                    skip = true;
                                }
                                // Types 2 and 4 ignore every earlier skip and are kept exactly
                                // when the system can launch a package named glib. Otherwise the
                                // cached icon is removed and the entry skipped; an exception here
                                // keeps the entry.
                                if (gtypenew != null && (Integer.parseInt(gtypenew) == 2 || Integer.parseInt(gtypenew) == 4)) {
                                    skip = false;
                                    try {
                                        Intent intent = context.getPackageManager()
                                                .getLaunchIntentForPackage(glib);
                                        if (null == intent) {
                                            //若应用图标仍然被显示则删除应用图标
                                            cm.removeAppIcon(glib);
                                            skip = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (skip) {
                                    // Leaves the switch, so nothing for this entry is added.
                                    break;
                                }

                                // Any status other than 5, 1 or 8, including a missing one, is
                                // rewritten to 1 and persisted. A non-numeric status throws and
                                // drops only this entry.
                                if (gstatus == null || !(Integer.parseInt(gstatus) == 5 || Integer.parseInt(gstatus) == 1
                                        || Integer.parseInt(gstatus) == 8)) {
                                    // Persisting the rewrite keeps the stored status in line with
                                    // the "1" used for this entry's AppInfo.
                                    cm.updateAppStatus(gid, 1, gsavepath);
                                    gstatus = "1";
                                }

                                if (gtypenew != null) {
                                    int gameType = Integer.parseInt(gtypenew);
                                }

                                String ppath = parser.getAttributeValue(null, "ppath");
                                String gcid = parser.getAttributeValue(null, "gcid");
                                int gameCid = 0;
                                if (gcid != null) {
                                    // A non-numeric gcid or gnet throws NumberFormatException and
                                    // drops only this entry.
                                    gameCid = Integer.parseInt(gcid);
                                }
                                int gameSecurityStatus = 0;
                                String gameSecurityStatusStr = parser.getAttributeValue(null, "gnet");
                                if (gameSecurityStatusStr != null) {
                                    gameSecurityStatus = Integer.parseInt(gameSecurityStatusStr);
                                }
                                boolean isPatch = patch != null && patch.equals("1");
                                Bitmap customIcon = null;
                                // A remote icon URL is replaced by the local icon path: for
                                // glibPath ".../game_res/3rd/config/x.cfg" it becomes
                                // ".../game_res/3rd/icon/<glib>.png".
                                if (ppath != null && ppath.toLowerCase().startsWith("http")) {
                                    String folderPath2 = glibPath.substring(0, glibPath.lastIndexOf("/"));
                                    String folderPath3 = folderPath2.substring(0, folderPath2.lastIndexOf("/") + 1);
                                    ppath = folderPath3 + "icon/" + glib + ".png";
                                }
                                // Icon order: an existing file at ppath, then a ppath code, then
                                // the component config icon, then the APK icon, then an asset
                                // icon; type 2 later overrides all of them.
                                if (ppath != null && new File(ppath).exists()) {
                                    customIcon = BitmapFactory.decodeFile(ppath);
                                } else {
                                    try {
                                        if (!TextUtils.isEmpty(ppath)) {
                                            // "0" resets the icon: the component fallback is
                                            // removed and a default local icon path is stored for
                                            // this uid and ABI. No bitmap is loaded here, so a
                                            // later step supplies one.
                                            if ("0".equals(ppath)) {
                                                if (compConfigs.containsKey(glib)) {
                                                    compConfigs.remove(glib);
                                                }

                                                if (!TextUtils.isEmpty(glib)) {
                                                    ppath = CacheManager.getInstance().getRootPath() + "game_res/3rd/icon/" + glib + ".png";
                                                    try {
                                                        Map<String, String> map = new HashMap<String, String>();
                                                        map.put("ppath", ppath);
                                                        CacheManager.getInstance().updateAppConfigForUid(gid, glib, map, uid, b64);
                                                        Log.d("InitialData", "custom icon reset = " + ppath);
                                                    } catch (Exception e) {
                                                    }
                                                }

                                            } else {
                                                // A numeric ppath is treated as a code. Four listed
                                                // values map to named icon keys and any other
                                                // non-zero value maps to "0"; the name is stored so
                                                // later parses take the name branch.
                                                int ppathInt = 0;
                                                try {
                                                    ppathInt = Integer.parseInt(ppath);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                if (ppathInt != 0) {
                                                    if (ppathInt == 2130837611) {
                                                        ppath = "custom_photo";
                                                    } else if (ppathInt == 2130837608) {
                                                        ppath = "custom_edit";
                                                    } else if (ppathInt == 2130837609) {
                                                        ppath = "custom_game";
                                                    } else if (ppathInt == 2130837606) {
                                                        ppath = "custom_calendar";
                                                    } else {
                                                        ppath = "0";
                                                    }

                                                    try {
                                                        customIcon = IconLoader.loadIcon(context, ppath);
                                                        Map<String, String> map = new HashMap<String, String>();
                                                        map.put("ppath", ppath);
                                                        CacheManager.getInstance().updateAppConfigForUid(gid, glib, map, uid, b64);
                                                        Log.d("InitialData", "custom icon reset = " + ppath);
                                                    } catch (Exception e) {
                                                        customIcon = null;
                                                    }
                                                } else {
                                                    // A non-numeric ppath without a path separator is
                                                    // loaded by IconLoader as an icon name. A path to a
                                                    // missing file leaves the icon null for the
                                                    // fallbacks below.
                                                    if (!ppath.contains(File.separator)) {
                                                        customIcon = IconLoader.loadIcon(context, ppath);
                                                    }
                                                }

                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                // The component config icon is used only if its file still exists
                                // on disk.
                                if (customIcon == null && compConfigs.containsKey(glib)) {
                                    ComponentInfo ci = compConfigs.get(glib);
                                    if (ci.iconPath != null && new File(ci.iconPath).exists()) {
                                        Bitmap cmpIcon = BitmapFactory.decodeFile(ci.iconPath);
                                        customIcon = cmpIcon;
                                    }
                                }

                                if (customIcon == null) {
                                    // Only reached when every earlier step left the icon null. If
                                    // the cached icon file is missing, SmtServService is started
                                    // with "<package>.action_check_cache_icon", and meanwhile the
                                    // APK's own icon is drawn into a bitmap of its intrinsic size.
                                    if (gsavepath != null && new File(gsavepath).exists()) {
                                        String iconFile = cm.getRootPath() + "game_res/3rd/icon/" + glib + ".png";
                                        Log.d("InitialData", "iconPath = " + ppath);
                                        File _iconFile = new File(iconFile);
                                        if (_iconFile != null && !_iconFile.exists()) {
                                            Intent i = new Intent(context, SmtServService.class);
                                            i.setAction(context.getPackageName() + ".action_check_cache_icon");
                                            context.startService(i);
                                        }
                                        Drawable drawable = AppManager.getApkIcon(context, gsavepath);
                                        int w = drawable.getIntrinsicWidth();
                                        int h = drawable.getIntrinsicHeight();

                                        customIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(customIcon);
                                        drawable.setBounds(0, 0, w, h);
                                        drawable.draw(canvas);
                                    } else if (assetIconAvailable) {
                                        String icon = glib + ".png";
                                        // The asset name takes its extension from ppath: ppath
                                        // "a/b.jpg" gives "icon/<glib>.jpg", otherwise
                                        // "icon/<glib>.png". After one failed open, later entries
                                        // in this parse skip the asset lookup.
                                        if (ppath != null && ppath.lastIndexOf(".") >= 0) {
                                            icon = glib + ppath.substring(ppath.lastIndexOf("."));
                                        }
                                        try {
                                            InputStream is2 = ContextHolder.getResourceContext(context).getAssets().open("icon/" + icon);
                                            customIcon = BitmapFactory.decodeStream(is2);
                                            is2.close();
                                        } catch (IOException e) {
                                            assetIconAvailable = false;
                                        }
                                    }
                                }

                                if (gtypenew != null) {
                                    int type = Integer.parseInt(gtypenew);
                                    // Type 2 always shows the installed package's own icon. If the
                                    // lookup or the BitmapDrawable cast fails, the outer handler
                                    // ends the whole parse, since neither failure is a
                                    // NumberFormatException.
                                    if (type == 2) {
                                        PackageManager pm2 = context.getPackageManager();
                                        ApplicationInfo info = null;
                                        info = pm2.getApplicationInfo(glib, PackageManager.GET_META_DATA);
                                        Bitmap defaultIcon = ((BitmapDrawable) info.loadIcon(pm2)).getBitmap();
                                        customIcon = defaultIcon;
                                    }
                                }

                                AppInfo newAppInfo = new AppInfo(context, glib, gname, customIcon,
                                        ppath, gsavepath, gflag, gtypenew, gid, Long.parseLong(sid));
                                // A missing gtime or a non-numeric status or gfup throws
                                // NumberFormatException and drops only this entry.
                                newAppInfo.setPlayTime(Integer.parseInt(gtime));
                                newAppInfo.setAppStatus(Integer.parseInt(gstatus));
                                newAppInfo.setForceUpdate(Integer.parseInt(forceUpdate) == 1);
                                boolean ignoreadd = false;
                                // Duplicates matter only when both entries are type 1. Existing
                                // gid 20000 and new gid 500: the old entry is removed and the new
                                // one added. Existing 500 and new 200000: the new entry is
                                // dropped. Existing 5000 and new 50000: both are kept.
                                Iterator<AppInfo> iterator = appInfos.iterator();
                                try {
                                    while (iterator.hasNext()) {
                                        AppInfo appInfo = iterator.next();
                                        if (glib.equals(appInfo.getAppPackageName())) {
                                            if (appInfo.getGameType() != null && gtypenew != null
                                                    && Integer.parseInt(gtypenew) == 1
                                                    && Integer.parseInt(appInfo.getGameType()) == 1) {
                                                if (Integer.parseInt(gid) < 100000
                                                        && Integer.parseInt(appInfo.getGameId()) > 10000) {
                                                    iterator.remove();
                                                } else if (Integer.parseInt(gid) >= 100000
                                                        && Integer.parseInt(appInfo.getGameId()) < 10000) {
                                                    ignoreadd = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                context.getSharedPreferences("platform",
                                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                                : Context.MODE_MULTI_PROCESS)
                                        .getBoolean("newInstalled", false);
                                // Each kept entry records the uid and ABI of the list it came
                                // from.
                                if (!ignoreadd) {
                                    newAppInfo.setUid(uid);
                                    newAppInfo.setArm64(b64);
                                    appInfos.add(newAppInfo);
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            break;
                    }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                is.close();
            } catch (XmlPullParserException e) {
                // Only malformed XML deletes the list file; other failures leave it for the next
                // parse.
                e.printStackTrace();
                listFile.delete();
                Log.d("InitialData", "invalid xml deleted");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The saved order is "id:x:flag" triples joined by ";". Each triple's first field is
        // matched by prefix against a game id, and a third field of "1" marks the app as new.
        String order = appinfo.getString("pref_key_shortcut_game_list_priority", null);
        if (appInfos.size() > 0) {
            String[] games = null;
            if (order != null && order.length() > 0) {
                games = order.split(";");
            }

            boolean[] existed = new boolean[appInfos.size()];
            if (games != null) {
                for (int j = 0; j < games.length; j++) {
                    String pkg = null;
                    String[] value = games[j].split(":");
                    // Triples with other than three fields are ignored. Example: order
                    // "123:a:1;456:b:0" and apps with ids 456, 123, 789 give 123 (new), 456, then
                    // 789.
                    if (value != null && value.length == 3) {
                        pkg = value[0];
                        boolean isNew = value[2].equals("1");
                        for (int i = 0; i < appInfos.size() && pkg != null; i++) {
                            AppInfo info = appInfos.get(i);
                            // Prefix matching means the order id "12345" also matches an app whose
                            // game id is "123".
                            if (info.getGameId() != null && pkg.startsWith(info.getGameId())) {
                                info.setNew(isNew);
                                sortedAppInfos.add(info);
                                existed[i] = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Apps with no matching triple are appended in parse order after the ordered ones.
            if (appInfos.size() != sortedAppInfos.size()) {
                for (int i = 0; i < appInfos.size(); i++) {
                    AppInfo info = appInfos.get(i);
                    if (!existed[i]) {
                        sortedAppInfos.add(info);
                    }
                }
            }
        }
        // If nothing survives while a saved order and the file both exist, the saved order is
        // cleared so stale ids stop being matched.
        if (sortedAppInfos.size() == 0 && order != null && order.length() > 0 && listFile.exists()) {
            SharedPreferences.Editor ed = appinfo.edit();
            ed.putString("pref_key_shortcut_game_list_priority", "");
            ed.commit();
        }
        // Reinstall candidates, collected only with an Activity context, start a background
        // reinstall; that thread sets newInstalled itself when it finishes.
        if (newlyInstalledApks.size() > 0 && context instanceof Activity) {
            reinstallApps(newlyInstalledApks);
        } else {
            context.getSharedPreferences("platform",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS).edit().putBoolean("newInstalled",
                    true).commit();
        }
        //不为空才不需要重新加载.
        if (sortedAppInfos.size() > 0) {
            listDirty = false;
        }
        return sortedAppInfos;
    }



    /**
     * Reinstalls always run under uid 0, though the thread installs each APK for every uid up to
     * the maximum.
     */
    private void reinstallApps(ArrayList<String> newApks) {
        reinstallAppsForUid(newApks, 0);
    }



    /**
     * A new thread starts unless one is already running and this uid's bit is set in uidMask, so a
     * second call for the same uid is dropped while its thread runs.
     */
    private synchronized void reinstallAppsForUid(ArrayList<String> newApks, int uid) {
        Log.d("InitialData", "reinstallForNew loaded = " + AppManager.isLoaded() + ", uids = " + uid);
        if (!reinstalling || ((uidMask >> uid) & 0x01) != 0x01) {
            uidMask |= (1 << uid);
            reinstalling = true;
            new Thread() {
                // Marks every APK as installing, then makes up to five rounds 1.5 s apart that
                // wait for AppManager to load. Each round installs every APK for uids 0 through
                // maxUid, and an APK succeeds if any one of those installs does.
                @Override
                public void run() {
                    if (newApks != null) {
                        Iterator<String> itr = newApks.iterator();
                        while (itr.hasNext()) {
                            AppManager.setInstalling(itr.next(), true);
                        }
                        int maxUid = InstallManager.getMaxUid(context);
                        boolean needAgain = true;
                        String apk;
                        for (int tryCount = 0; tryCount < 5 && needAgain; tryCount++) {

                            if (AppManager.isLoaded()) {
                                needAgain = false;
                                itr = newApks.iterator();
                                while (itr.hasNext()) {
                                    apk = itr.next();
                                    boolean success = false;
                                    for (int i = 0; i < maxUid + 1; i++) {
                                        success |= InstallManager.getInstance().install(context, apk, false, i);
                                    }
                                    AppManager.setInstalling(apk, false);
                                    // One failed APK repeats the round for all of them; after five
                                    // rounds the loop stops whatever the result.
                                    needAgain |= !success;
                                }
                            } else {
                                needAgain = true;
                            }
                            if (needAgain) {
                                Log.d("InitialData", "reinstallForNew " + needAgain);
                                try {
                                    Thread.sleep(1500);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Installing flags are cleared again so APKs left over from a round that
                        // never ran do not stay marked.
                        itr = newApks.iterator();
                        while (itr.hasNext()) {
                            AppManager.setInstalling(itr.next(), false);
                        }

                        if (context != null) {
                            // Announces the finished reinstall with "<package>" plus the
                            // CacheManager action suffix and its broadcast type extra.
                            Intent intent = new Intent(context.getPackageName() + CacheManager.ACTION_SUFFIX);
                            intent.putExtra("type", CacheManager.BROADCAST_TYPE);
                            context.sendBroadcast(intent);
                        }
                    }
                    context.getSharedPreferences("platform",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS).edit().putBoolean("newInstalled",
                            true).commit();
                    // Taken on the outer instance to match the lock held by reinstallAppsForUid
                    // while it reads these fields.
                    synchronized (InitialData.this) {
                        reinstalling = false;

                        uidMask = uidMask & (~(1 << uid));
                    }
                }
            }.

                    start();
        }
    }

    /**
     * Ensures a "lib_<identifier>" directory exists beside the jar, then calls
     * HackUtil.addJarToClassLoaderList reflectively with the jar path, the jar's directory, that
     * library directory, the app class loader and the flags false and true. A missing jar does
     * nothing, and the result is only logged.
     */
    private void loadJarIntoClassLoader(String identifier, String jarPath, File jarFile) {
        Log.v("InitialData","addJarToClassLoaderList file.exists()>>>"+jarFile.exists()+",identifing>>>"+identifier+",jarPath>>>"+jarPath);
        if(jarFile.exists() ){
            String optimizeDexDir = jarFile.getParent();
            String libPath = optimizeDexDir+"/lib_"+identifier;
            File libFile = new File(libPath);
            if(!libFile.exists() || !libFile.isDirectory()){
                libFile.mkdirs();
            }
            ClassLoader classLoader = context.getClassLoader();

            Class clz = ReflectUtil.findClass("com.galtenor.kxqp.pay.util.HackUtil");
            Object hack = ReflectUtil.invokeStatic(new Class[]{String.class,
                    String.class, String.class,
                    ClassLoader.class, boolean.class, boolean.class}, new Object[]{jarPath, optimizeDexDir, libPath, classLoader,false,true},
                    "addJarToClassLoaderList",clz);
            Log.v("InitialData","isnull>>>"+hack);
        }
    }

    /**
     * Subtracts 32 from the first character, so a lowercase ASCII start becomes uppercase: "share"
     * gives "Share". An empty string throws ArrayIndexOutOfBoundsException.
     */
    public static String capitalize(String str) {
        char[] chars = str.toCharArray();
        chars[0] -= ('a' - 'A');
        Log.v("InitialData", "capitalize:" + String.valueOf(chars));
        return String.valueOf(chars);
    }

    /**
     * Maps "pay.jar", in any case, to the asset name "yap.cfg"; every other name is returned
     * unchanged.
     */
    private String mapJarName(String jarName) {
        Log.d("dev", "file:" + jarName + "   pay.jar");
        if ("pay.jar".equalsIgnoreCase(jarName)) {
            jarName = "yap.cfg";
        }

        return jarName;
    }
    /**
     * Null is allowed and close failures are ignored, so a stream that was already closed can be
     * passed safely.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keeps "share.jar" in the private ".platformcache" directory in step with the manifest's
     * ShareVersion, copying it from the assets when absent or outdated, then adds it to the class
     * loader.
     */
    private void installShareJar(){
        SharedPreferences platformSp = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String dirPath = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache";
        if(!new File(dirPath).exists()){
            new File(dirPath).mkdirs();
        }
        String jarPath = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache"+ File.separatorChar + "share.jar";
        File jarFile = new File(jarPath);
        Log.e("currentshareVersion", "" + platformSp.getString("share_version", "-1"));
        if (jarFile.exists()) {
            String currentVersion = platformSp.getString("share_version", "-1");
            Log.e("currentshareVersion", "" + currentVersion);
            // A stored copy is replaced when its recorded share_version is below the manifest
            // value; a recorded value that is not a number throws here.
            if (Integer.parseInt(currentVersion) < getShareVersion()) {
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            }
        }
        if (!jarFile.exists()) {
            OutputStream os = null;
            InputStream is = null;
            boolean copied = false;
            try {
                // The output file is created before the asset is opened, so a missing asset leaves
                // an empty file, which the catch block deletes.
                os = new FileOutputStream(jarFile);
                is = context.getAssets().open("share.jar");
                byte[] buf = new byte[1024];

                int len = is.read(buf);
                while (len > 0) {
                    os.write(buf, 0, len);
                    len = is.read(buf);
                }
                os.flush();

                is.close();
                os.close();
                copied = true;
                String command="chmod 755 "+jarFile;
                // The version is recorded only after a full copy and the chmod call, so a failed
                // copy leaves the old version number in place.
                Runtime.getRuntime().exec(command);
                SharedPreferences.Editor editor = platformSp.edit();
                editor.putString("share_version", String.valueOf(getShareVersion()));
                editor.commit();

            } catch (IOException e) {
                e.printStackTrace();
                if (!copied) {
                    jarFile.delete();
                }
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
        }

        // Loads whatever jar exists, whether it was copied now or kept from before, using the
        // "lib_share" directory.
        if (jarFile.exists()) {

            String optimizeDexDir = jarFile.getParent();
            String libPath = optimizeDexDir+"/lib_share";
            File libFile = new File(libPath);
            if(!libFile.exists() || !libFile.isDirectory()){
                libFile.mkdirs();
            }
            ClassLoader classLoader = context.getClassLoader();
            Class clz = ReflectUtil.findClass("com.galtenor.kxqp.pay.util.HackUtil");
            ReflectUtil.invokeStatic(new Class[]{String.class,
                            String.class, String.class,
                            ClassLoader.class, boolean.class, boolean.class}
                    , new Object[]{jarPath, optimizeDexDir, libPath, classLoader,false,true},
                    "addJarToClassLoaderList",clz);
        }
    }

    /**
     * Clears bit 0x8 of the "update_info" number stored as a string: "12" (0b1100) becomes "4",
     * and values without that bit are not written.
     */
    private void clearUpdateFlag() {
        SharedPreferences platformSp = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        int updateFlag = Integer.parseInt(platformSp.getString("update_info", "0"));
        if ((updateFlag & 0x8) != 0) {
            SharedPreferences.Editor editor = platformSp.edit();
            editor.putString("update_info", String.valueOf(updateFlag & ~(0x8)));
            editor.commit();
        }
    }

    /**
     * Uses a hidden "<package>" directory on the SD card when more than 20 MiB are free there,
     * otherwise the private data directory.
     */
    private String getApkDir() {
        String sdPath = StorageUtil.getSdcardPath();
        long available = AppManager.getAvailableSize(sdPath);
        // The shift gives whole MiB: 25 MiB free gives 25 and the SD card is used, while 20.5 MiB
        // gives 20 and the private directory is used.
        if ((available >> 20) > 20) {
            return new StringBuffer()
                    .append(sdPath)
                    .append(File.separator)
                    .append(".")
                    .append(context.getPackageName())
                    .append(File.separator)
                    .append("apk").toString();
        }
        return new StringBuffer()
                .append("/data/data/")
                .append(context.getPackageName())
                .append(File.separator)
                .append("apk").toString();
    }

    /**
     * Same as loadJar with no copy callback.
     */
    public void loadDynamicJar(String identifier, String fromPath) {
        loadJar(identifier, fromPath, null);
    }

    public void loadJar(String identifier, String fromPath, JarLoadCallback callback) {
        // fromPath names a class; if that class already resolves, the jar is taken as loaded and
        // nothing else happens.
        if (ReflectUtil.findClass(fromPath) != null) {
            Log.v("InitialData", identifier + " jar is loaded");
            return;
        }
        File apkDir = new File(getApkDir());
        if (!apkDir.exists() || !apkDir.isDirectory()) {
            apkDir.mkdirs();
        }
        SharedPreferences platformSp = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        String dirPath = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache";
        String tmpDirPath = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache"
                + File.separatorChar + "tmp" + File.separatorChar + identifier;
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        AppManager am = AppManager.getIntance();
        am.init(context);
        // The version AppManager reports for this jar, which may be newer than the bundled one; a
        // non-numeric value throws out of loadJar.
        int currentVersionCode = Integer.parseInt(am.getJarVersion(identifier));
        String jarName = identifier + ".jar";
        String jarPath = dirPath + File.separatorChar + jarName;
        File jarFile = new File(jarPath);
        // The bundled version last copied, stored as "<identifier>_version"; -1 when nothing was
        // ever recorded.
        int currentAssetsVersion = Integer.parseInt(platformSp.getString(identifier + "_version", "-1"));
        int assetsVersion = getCompVersion(identifier);

        boolean jarInAssetExist;
        //判断assert目录下是否存在对应名字的jar包
        try {
            // The asset is opened only to test whether it exists.
            InputStream is = context.getAssets().open(mapJarName(jarName));
            is.close();
            jarInAssetExist = true;
        } catch (IOException e) {
            jarInAssetExist = false;
            Log.e("InitialData", identifier + ".jar not exist");
        }
        Log.v("InitialData","jarInAssetExist>>>"+jarInAssetExist);
        // An existing copy survives only when the jar is bundled and the recorded version is above
        // the manifest one. With equal versions it is deleted here and copied again below.
        if (jarFile.exists()) {
            if (currentAssetsVersion < assetsVersion) {
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            } else if(!jarInAssetExist || currentAssetsVersion == assetsVersion){
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            }

            // A jar missing from the assets still gets the manifest version recorded, so the
            // comparisons below use it.
            if(!jarInAssetExist && currentAssetsVersion<=assetsVersion){
                platformSp.edit().putString(identifier + "_version", String.valueOf(assetsVersion)).commit();
                currentAssetsVersion = assetsVersion;
            }
        }
        //保存更新asset下的jar到本地
        if (!jarFile.exists() && assetsVersion >0 && jarInAssetExist) {
            InputStream is = null;
            OutputStream os = null;
            boolean copied = false;
            try {
                is = context.getAssets().open(mapJarName(jarName));
                os = new FileOutputStream(jarFile);

                byte[] buf = new byte[1024];
                int len = is.read(buf);
                while (len > 0) {
                    os.write(buf, 0, len);
                    len = is.read(buf);
                }
                os.flush();
                is.close();
                os.close();
                copied = true;
                if (callback != null) {
                    // The callback gets the copied path as both of its arguments.
                    callback.onJarCopied(jarFile.getPath(), jarFile.getPath());
                }
                String command="chmod 755 "+jarFile;
                Runtime.getRuntime().exec(command);
                currentAssetsVersion = assetsVersion;
                platformSp.edit().putString(identifier + "_version", String.valueOf(currentAssetsVersion)).commit();
                // For "plugin" the stored plugin path is switched to this copy when none was set
                // or the bundled version beats the reported one; the version is saved only when
                // none was reported.
                if (identifier != null && identifier.equals("plugin")) {
                    SharedPreferences sp = context.getSharedPreferences("feature_all",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
                    String cachePath = sp.getString("current_plugin_path", "");
                    if (cachePath.length() == 0 || currentAssetsVersion > currentVersionCode) {
                        sp.edit().putString("current_plugin_path", jarPath).commit();
                        if (currentVersionCode <= 0) {
                            AppManager.saveVersion(context,String.valueOf(currentAssetsVersion), "plugin");
                        }
                    }
                }
            } catch (IOException e) {
                Log.v("InitialData", "IOException: " + identifier + " don't exit in assets");
                if (!copied) {
                    jarFile.delete();
                }
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
        }
        if (currentAssetsVersion < assetsVersion) {
            currentAssetsVersion = assetsVersion;
        }
        Log.v("InitialData", identifier + "Version:" + assetsVersion + "    " + identifier + "_version:" + currentAssetsVersion + "    current_" + identifier + "_version:" + currentVersionCode);
        // A newer reported version loads from ".platformcache/tmp/<identifier>/" instead. Example:
        // bundled 3 and reported 5 give tmp/<identifier>/<identifier>.jar, and bit 0x8 of
        // update_info is cleared.
        if (currentAssetsVersion < currentVersionCode) {
            jarPath = tmpDirPath + File.separatorChar + jarName;
            jarFile = new File(jarPath);
            clearUpdateFlag();
        }
        // "plugin" is only copied and its path recorded; it is never added to the class loader
        // here.
        if (identifier == null || !identifier.equals("plugin")) {
            loadJarIntoClassLoader(identifier, jarPath, jarFile);
        }
    }

    /**
     * Takes the uid from the first item, so a mixed-uid list is saved under that one uid.
     */
    public static void saveAppOrder(Context context, List<AppInfo> infos) {
        if (infos == null || infos.size() <= 0) {
            return;
        }
        saveAppOrderForUid(context, infos, infos.get(0).getUid());
    }

    /**
     * Writes each package name followed by ";" under "app_position_string_64_<uid>"; [a, b] gives
     * "a;b;". Nothing is saved offline or for a negative uid.
     */
    public static void saveAppOrderForUid(Context context, List<AppInfo> infos, int uid) {
        if (context == null) {
            return;
        }
        if (!NetworkUtil.isAvailable(context)) {
            return;
        }
        if (uid < 0) {
            return;
        }
        String order = "";
        Iterator<AppInfo> it = infos.iterator();
        while (it.hasNext()) {
            AppInfo info = it.next();
            String pkg = info.getAppPackageName();
            order = order + pkg + ";";
        }
        PrefUtil.putString(context, "app_position", "app_position_string_64_" + uid, order);
    }

    /**
     * @Description 根据记录下的顺序为应用按序排列
     */
    public static ArrayList<AppInfo> sortAppsByPosition(Context context, ArrayList<AppInfo> appInfos, int uid) {
        // Sorts in place by where each package name first occurs in the saved order string. Names
        // not found go after found ones and null names go last; the sort is stable, so unmatched
        // apps keep their relative order.
        if (context == null || appInfos == null || appInfos.size() == 0) {
            return appInfos;
        }

        String order = PrefUtil.getString(context, "app_position", "app_position_string_64_" + uid, "");
        if (!TextUtils.isEmpty(order)) {
            Collections.sort(appInfos, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    if (b.getAppPackageName() == null) {
                        return -1;
                    } else if (a.getAppPackageName() == null) {
                        return 1;
                    }

                    int bIndex = order.indexOf(b.getAppPackageName());
                    int aIndex = order.indexOf(a.getAppPackageName());
                    if (bIndex == -1) {
                        return aIndex == -1 ? 0 : -1;
                    }
                    if (aIndex == -1) {
                        return 1;
                    }
                    return aIndex - bIndex;
                }
            });
        }
        // Saves the sorted order back, so the string also gains any apps that were missing from
        // it.
        saveAppOrderForUid(context, appInfos, uid);
        return appInfos;
    }

    /**
     * Moves one app within the uid's list and saves the result as shortcuts for both ABIs. For uid
     * 0 the type-1 list is appended after the move, so those apps appear twice. Positions out of
     * range throw IndexOutOfBoundsException.
     */
    public boolean moveApp(int fromPos, int toPos, int uid) {
        ArrayList<AppInfo> appList = null;
        ArrayList<AppInfo> appList64 = null;
        if (uid == 0) {
            appList = getAllApps();
            appList64 = getAppsOfType(1);
        } else {
            appList = getApps(-1, uid);
        }
        if (appList != null && appList.size() > 0) {
            AppInfo appInfo = appList.get(fromPos);
            // Insert before removing. [A,B,C,D] from 0 to 2: insert at 3 gives [A,B,C,A,D], remove
            // 0 gives [B,C,A,D]. From 3 to 1: insert at 1 gives [A,D,B,C,D], remove 4 gives
            // [A,D,B,C].
            if (fromPos < toPos) {
                appList.add(toPos + 1, appInfo);
                appList.remove(fromPos);
            } else {
                appList.add(toPos, appInfo);
                appList.remove(fromPos + 1);
            }

            // The position order is saved only for uid 0 and before the type-1 list is appended.
            if (uid == 0) {
                saveAppOrder(context, appList);
            }
            if (appList64 != null && appList64.size() > 0) {
                appList.addAll(appList64);
            }

            // Returns true only when the conversion gives at least one shortcut.
            List<ShortcutItem> itemList = AppListConverter.toShortcutItems(appList);
            if (itemList != null && itemList.size() > 0) {
                CacheManager.getInstance().saveShortcutList(itemList, uid, false);
                CacheManager.getInstance().saveShortcutList(itemList, uid, true);
                return true;
            }
        }
        return false;
    }

    //==========================SHARE JAR START====================================
    public int getShareVersion() {
        // Reads the manifest meta-data key "ShareVersion", returning 0 when it is absent or
        // unreadable, which then triggers no replacement of an existing share.jar.
        int version = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = info.metaData.getInt("ShareVersion");
        } catch (Exception e) {
            Log.d("InitialData", "getCompVersion e:" + e);
        }

        return version;
    }
    /**
     * Runs installShareJar on a new thread each call, with no lock, so two overlapping calls can
     * copy the same file at once.
     */
    public void installShareJarAsync() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                installShareJar();
            }
        }.start();
    }
    //==========================SHARE JAR END====================================
}
