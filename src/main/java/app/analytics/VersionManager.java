/*
 * Keeps per-user app lists as XML text files named app_list.config or app_list<uid>.config under
 * getConfigDir(), one self-closing glist tag per app. Reads go through XmlPullParser in
 * parseAppList, while adds, edits and removals work on the raw text with index searches and then
 * save through writeContentToFile, which writes a temp file and renames it over the target. The
 * singleton from getInstance needs init() before any call that reaches this.context, including
 * every path built from getConfigDir(). A background HandlerThread lets callers post saves or
 * adds, and the synchronized methods share the instance lock.
 */
package app.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;

import com.galtenor.kxqp.util.AbiUtil;
import com.galtenor.kxqp.util.ApkParser;
import com.galtenor.kxqp.util.ApkPathUtil;
import com.galtenor.kxqp.util.AppBaseHelper;
import com.galtenor.kxqp.util.DialogUtil;
import com.galtenor.kxqp.util.ObbUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.manage.AppInfo;
import app.manage.WhitelistManager;

public class VersionManager {
    public final boolean enabled = false;
    private Context context = null;
    /**
     * Bound to a dedicated HandlerThread, so posted saves and adds run one at a time off the
     * caller's thread.
     */
    private final Handler workerHandler;
    /**
     * Matched by exact, case-sensitive string equality in isRestrictedPackage.
     */
    private static final String[] restrictedPackages = {"com.whatsapp", "com.facebook.orca", "com.facebook.katana", "com.ifreetalk.ftalk", "com.immomo.momo", "com.keramidas.TitaniumBackup", "com.taobao.taobao", "com.eg.android.AlipayGphone", "com.jiabin.xiaozhu", "com.tencent.karaoke", "com.taobao.fleamarket", "com.soft.blued", "com.sgiggle.production", "com.i428.findthespy2", "com.wuba.huoyun", "com.p1.mobile.putong", "com.smile.gifmaker", "com.jingdong.app.mall", "com.supercell.clashofclans.wdj", "com.alimama.moon", "com.supercell.clashofclans.kunlun", "com.duowan.mobile", "com.qzone", "com.supercell.clashofclans", "com.tencent.qq.kddi", "com.weiboyi.hermione", "com.happyelements.AndroidAnimal", "jp.naver.line.android", "com.supercell.clashofclans", "com.bbm", "com.instagram.android", "kik.android", "com.supercell.clashroyale", "com.snapchat.android", "com.viber.voip", "com.zing.zalo", "com.bsb.hike", "com.cmcm.whatscall", "org.telegram.messenger", "com.hcg.cok.gp", "com.sgiggle.production", "com.skype.raider", "com.madhead.chronosgate", "com.twitter.android", "com.supercell.boombeach", "com.beetalk", "com.UCMobile.intl", "com.grindrapp.android", "com.google.android.youtube", "com.olacabs.customer", "com.google.android.gm", "com.uc.browser.en"};
    public static boolean debugMode = false;
    /**
     * Game type codes are stored as decimal strings in the gtype attribute; buildAppInfo writes
     * typeLocal or typeObb.
     */
    public static int typeCustom = 4;
    public static int typeLocal = 5;
    public static int typeObb = 6;
    public static final List<String> cloneAppPackages = Arrays.asList("com.lbe.parallel.intl", "com.ludashi.dualspace", "do.multiple.cloner");
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static VersionManager instance = null;
    /**
     * While true, getOwnerPackageName returns a constant instead of asking the context, which
     * decides which paths rewriteAppList rewrites.
     */
    public static boolean useFixedPackageName = true;

    private VersionManager() {
        // The second argument is the thread priority, 10 being Process.THREAD_PRIORITY_BACKGROUND.
        // start() must come before getLooper(), which returns null for a thread that is not alive
        // and otherwise waits until the looper exists.
        HandlerThread handlerThread = new HandlerThread("VersionManagerWorker", 10);
        handlerThread.start();
        this.workerHandler = new WorkerHandler(handlerThread.getLooper());
    }

    private static void writeBuilderToFile(StringBuilder sb, String tmpPath, String dstPath) {
        writeContentToFile(sb.toString(), tmpPath, dstPath);
    }

    static void saveContent(String content, String tmpPath, String dstPath) {
        writeContentToFile(content, tmpPath, dstPath);
    }

    // Writes the content to a temporary file first, then renames it to the destination.
    private static void writeContentToFile(String content, String tmpPath, String dstPath) {
        // Null or empty content returns without touching either file, so the destination keeps its
        // previous text.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        File file = new File(tmpPath);
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            // A stale temp file is deleted first; if that fails, opening the FileOutputStream
            // below still truncates it.
            if (file.exists() && !file.delete()) {
                new StringBuilder().append("writeContentToFile: Failed to delete existing file ").append(tmpPath);
            }
            // The writer is closed, and so flushed, before the rename, so the renamed file holds
            // the full text.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                bufferedWriter.write(content);
            }
            // If the rename fails, the temp file stays behind and the destination is unchanged;
            // addToAppListFile2 waits on such a file before writing.
            if (!file.renameTo(new File(dstPath))) {
                new StringBuilder().append("writeContentToFile: Failed to rename ").append(tmpPath).append(" to ").append(dstPath);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers cannot tell whether the destination was
            // updated.
            Log.e("VersionManager", "writeContentToFile: Exception", e);
        }
    }

    /** 64-bit clones are warmed up once after they are made. */
    public static boolean shouldPreStart(Context context, String pkg) {
        return AbiUtil.isArm64App(context, pkg);
    }

    public static boolean isRestrictedPackage(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        boolean restricted = false;
        for (String restrictedName : restrictedPackages) {
            if (packageName.equals(restrictedName)) {
                restricted = true;
            }
        }
        // A non-empty whitelist lifts the restriction.
        if (restricted) {
            // The whitelist is fetched only for restricted names, and it does not need to contain
            // packageName: any non-empty array is enough.
            String[] whitelist = WhitelistManager.getInstance().getWhitelist(context);
            if (whitelist != null && whitelist.length > 0) {
                return false;
            }
        }
        return restricted;
    }

    /**
     * Returns the offset of the first self-closing <glist .../> whose text contains
     * glib="packageName", or -1. For "<listpack><glist glib="a" /></listpack>" and "a" this is 10.
     * A '>' inside an attribute value ends the regex match early.
     */
    public static int findGlistOffset(String xml, String packageName) {
        if (xml == null || packageName == null) {
            return -1;
        }
        Matcher matcher = Pattern.compile("<glist[^>]*/>").matcher(xml);
        while (matcher.find()) {
            // The quotes make the match exact: for "a", a tag holding glib="ab" does not match.
            if (matcher.group().contains("glib=\"" + packageName + "\"")) {
                return matcher.start();
            }
        }
        return -1;
    }

    class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Only what codes 1 and 2 do anything; any other code is ignored.
            int what = message.what;
            if (what != 1) {
                if (what == 2) {
                    // addApp is synchronized, so this add waits for any list edit running on
                    // another thread.
                    VersionManager.this.addApp((AppInfo) message.obj);
                    return;
                }
                return;
            }
            BaseBundle data = message.getData();
            // The content and the destination come from the message bundle; the temp path is the
            // destination plus ".tmp".
            String dstPath = data.getString("dstPath");
            VersionManager.saveContent(data.getString("content"), dstPath + ".tmp", dstPath);
        }
    }

    /**
     * The first call runs the constructor, which starts the worker thread; later calls return the
     * same object.
     */
    public static synchronized VersionManager getInstance() {
        VersionManager versionManager;
        synchronized (VersionManager.class) {
            if (instance == null) {
                instance = new VersionManager();
            }
            versionManager = instance;
        }
        return versionManager;
    }

    public AppInfo buildAppInfo(String packageName, int uid, boolean z, String path) {
        AppInfo appInfo = null;
        try {
            PackageManager packageManager = this.context.getPackageManager();
            ObbUtil obbUtil = ObbUtil.INSTANCE;
            // Paths inside the OBB cache dir get gameType typeObb and an icon from ObbUtil; all
            // others get typeLocal and the default icon.
            boolean isInCacheDir = obbUtil.isInCacheDir(this.context, path);
            // Paths in the OBB cache dir are read as archives from their base APK instead of the
            // installed package.
            PackageInfo packageInfo = isInCacheDir ? ApkParser.getPackageArchiveInfo(this.context, ApkPathUtil.ensureBaseApk(path)) : packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // Returns null without adding anything when no package info or application info can be
            // read.
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }
            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            String pkg = packageInfo.packageName;
            int gameType = isInCacheDir ? typeObb : typeLocal;
            appInfo = new AppInfo();
            // The id is the decimal hashCode of label plus package, so it can be negative; for
            // example a hash of -5 gives "-5".
            appInfo.setGameId("" + (label + pkg).hashCode());
            appInfo.setAppName(label);
            appInfo.setPackageName(pkg);
            appInfo.setGameType("" + gameType);
            appInfo.setIconPath(isInCacheDir ? obbUtil.getIconPath(this.context, pkg) : AppBaseHelper.getDefaultIconPath(this.context));
            appInfo.setPath(path);
            // With cid 0 and gtype 5 or 6, such entries are left out by parseAppList when its
            // first flag is true, because gcid "0" fails its savepath branch.
            appInfo.setCid(0);
            appInfo.setUid(uid);
            // Adds only if the uid's file has no entry for this package with cid 0 and any game
            // type. The check uses the packageName argument, while the entry stores the name read
            // from packageInfo.
            if (!isInAppListCheck(packageName, -1, 0, uid, z)) {
                addToAppListFile2(appInfo, z);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Rebuilds the uid's list file from scratch out of list, replacing all earlier entries.
     */
    public synchronized void rewriteAppList(List<AppInfo> list, int uid) {
        int lastIndexOf;
        String basePath = getConfigDir() + "game_res/3rd/config/app_list";
        if (uid > 0) {
            basePath = basePath + uid;
        }
        String dstPath = basePath + ".config";
        // The temp name carries no uid, so rewrites for every uid share one temp file; the
        // synchronized method keeps this instance's rewrites from overlapping.
        String tmpPath = getConfigDir() + "game_res/3rd/config/app_list.config.tmp";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">    </listpack>");
        for (AppInfo appInfo : list) {
            // Recomputed on every pass because each insert shifts the closing tag; entries
            // therefore end up in list order, each just before </listpack>.
            lastIndexOf = sb.lastIndexOf("</listpack>");
            String path = appInfo.getPath();
            String iconPathAlt = appInfo.getIconPathAlt();
            // Only paths inside the own storage (or empty ones) are rewritten.
            if (path == null || path.length() <= 1 || path.contains(getOwnerPackageName())) {
                if (path != null && path.length() > 1) {
                    // path must contain "jar/" here, otherwise substring throws out of this
                    // method. Example: "/s/dygameres.apps/jar/a.apk" for package p with
                    // iconPathAlt "x.jpg" gives "/s/dygameres.apps/icon/p.jpg"; an empty
                    // iconPathAlt gives ".png".
                    iconPathAlt = path.substring(0, path.indexOf("jar/")) + "icon/" + appInfo.getPackageName() + (TextUtils.isEmpty(iconPathAlt) ? ".png" : iconPathAlt.substring(iconPathAlt.lastIndexOf(".")));
                    // For example "a.apk.dload" becomes "a.jar".
                    path = path.replace(".dload", "").replace(".apk", ".jar");
                } else {
                    iconPathAlt = "";
                    path = iconPathAlt;
                }
            }
            // The caller's AppInfo objects are changed in place, not copied.
            appInfo.setIconPath(iconPathAlt);
            appInfo.setPath(path);
            insertGlistEntry(sb, lastIndexOf, appInfo);
        }
        writeBuilderToFile(sb, tmpPath, dstPath);
    }

    /**
     * The worker handler calls this for what code 2; it always targets the default flag value
     * false.
     */
    public synchronized void addApp(AppInfo appInfo) {
        addToAppListFile2(appInfo, false);
    }

    public synchronized void addToAppListFile2(AppInfo appInfo, boolean z) {
        boolean newFile;
        String appListFileName = getAppListFileName(appInfo.getUid());
        String filePath = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String tmpPath = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(filePath);
        StringBuilder sb = new StringBuilder();
        sb.append("addToAppListFile():content=").append(readFileContent);
        if (TextUtils.isEmpty(readFileContent)) {
            readFileContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\"></listpack>";
            newFile = true;
        } else {
            newFile = false;
        }
        StringBuilder sb2 = new StringBuilder(readFileContent);
        // A new file gets the entry before </listpack>; an existing one gets it right after the
        // last "/>", i.e. after the last entry, or before the last "</" if there is none. For
        // "<listpack ver="1.0"><glist .../></listpack>" the insert lands between "/>" and
        // "</listpack>".
        int lastIndexOf = newFile ? sb2.lastIndexOf("</listpack>") : sb2.lastIndexOf("/>") >= 0 ? sb2.lastIndexOf("/>") + 2 : sb2.lastIndexOf("</");
        // Only the first glib match in the file is checked for a duplicate.
        int indexOf = sb2.indexOf("glib=\"" + appInfo.getPackageName() + "\"");
        if (indexOf >= 0) {
            // Skip if the same entry with this game type already exists, unless its type is 7.
            int gameTypeIndex = sb2.indexOf("gtype=\"" + appInfo.getGameType() + "\"", indexOf);
            int valueStart = sb2.indexOf("\"", gameTypeIndex) + 1;
            String existingType = sb2.substring(valueStart, sb2.indexOf("\"", valueStart));
            int entryEnd = sb2.indexOf("/>", indexOf);
            // existingType always equals the searched type, so this skips a package already listed
            // with the same type unless that type is 7. Example: adding gtype "5" to an entry with
            // gtype="5" returns; adding "7" inserts a second entry.
            if (gameTypeIndex >= 0 && gameTypeIndex < entryEnd && !String.valueOf(7).equals(existingType)) {
                return;
            }
        }
        insertGlistEntry(sb2, lastIndexOf, appInfo);
        // Polls every 20 ms until the temp file left by another write has been renamed away or
        // stops changing. Interrupts are printed and the wait continues.
        File tmpFile = new File(tmpPath);
        long lastModified = -1L;
        // lastModified starts at -1, so an existing temp file is checked at least twice, 20 ms
        // apart; a temp file that never changes costs about 20 ms.
        while (tmpFile.exists() && tmpFile.lastModified() != lastModified) {
            lastModified = tmpFile.lastModified();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        writeBuilderToFile(sb2, tmpPath, filePath);
    }

    /**
     * Only '&' in the name is escaped, and only when the name holds no "&amp;" yet. The other
     * values must not contain '"', because later edits find values by the next quote.
     */
    private static void insertGlistEntry(StringBuilder sb, int offset, AppInfo appInfo) {
        String appName = appInfo.getAppName();
        // Attributes are written in a fixed order starting with gid, which editAppListFileDetail2
        // relies on when it searches for <glist gid=". Null values are appended as the text
        // "null", and cid is read from the field directly.
        sb.insert(offset, new StringBuilder().append("<glist gid=\"").append(appInfo.getGameId()).append("\" ").append("gname=\"").append(appName.contains("&amp;") ? appName : appName.replaceAll("&", "&amp;")).append("\" ").append("glib=\"").append(appInfo.getPackageName()).append("\" ").append("ppath=\"").append(appInfo.getIconPathAlt()).append("\" ").append("gtype=\"").append(appInfo.getGameType()).append("\" ").append("gcid=\"").append(appInfo.cid).append("\" ").append("savepath=\"").append(appInfo.getPath()).append("\" ").append("/>").toString());
    }

    /**
     * The entry is found by gid first, then by glib. Any null argument, a missing file, entry or
     * key returns null without writing, even if earlier keys were already replaced in memory.
     */
    public synchronized StringBuilder editAppListFileDetail2(String gid, String packageName, Map<String, String> map, String filePath) {
        StringBuilder sb;
        if (gid != null) {
            if (packageName != null && map != null && filePath != null) {
                if (!new File(filePath).exists()) {
                    return null;
                }
                String readFileContent = readFileContent(filePath);
                // This prefix matches only because insertGlistEntry writes gid as the first
                // attribute.
                int indexOf = readFileContent.indexOf("<glist gid=\"" + gid + "\"");
                if (indexOf < 0) {
                    indexOf = readFileContent.indexOf("glib=\"" + packageName + "\"");
                    if (indexOf < 0) {
                        return null;
                    }
                }
                Set<String> keySet = map.keySet();
                sb = new StringBuilder(readFileContent);
                for (String key : keySet) {
                    // Keys are searched forward from the found offset and not limited to that
                    // entry; after the glib fallback, the offset already lies past gid and gname.
                    int indexOf2 = sb.indexOf(key + "=", indexOf);
                    if (indexOf2 < 0) {
                        new StringBuilder().append("editAppListFileDetail() key").append(key).append("not exist return");
                        return null;
                    }
                    // Example: for map {gname: "New"} on <glist gid="7" gname="Old" ..., indexOf3
                    // points just after the opening quote, "Old" is deleted and "New" is inserted
                    // in its place.
                    int indexOf3 = sb.indexOf("\"", indexOf2) + 1;
                    sb.delete(indexOf3, sb.indexOf("\"", indexOf3));
                    // The new value is inserted as given, with no escaping.
                    sb.insert(indexOf3, map.get(key));
                }
                // Uses the same temp name, target plus ".tmp", as addToAppListFile2 does for the
                // same file.
                writeBuilderToFile(sb, filePath + ".tmp", filePath);
                return sb;
            }
        }
        return null;
    }

    public void editAppListDetail(String gid, String packageName, Map<String, String> map, int uid) {
        editAppListFileDetail2(gid, packageName, map, getAppListFilePath(uid));
    }

    public boolean isInAppList(String packageName, int gameType, int cid) {
        return isInAppListCheck(packageName, gameType, cid, 0, false);
    }

    public boolean isInAppListForUid(String packageName, int gameType, int cid, int uid) {
        return isInAppListCheck(packageName, gameType, cid, uid, false);
    }

    /**
     * A negative gameType or cid matches any value. Only the file of uid is read.
     */
    public boolean isInAppListCheck(String packageName, int gameType, int cid, int uid, boolean z) {
        boolean found = false;
        for (AppInfo appInfo : parseAppList(false, uid, z)) {
            // parseAppList sets every entry's uid to the uid it was given, so the uid test always
            // holds here.
            if (appInfo.getPackageName().equals(packageName) && ((gameType < 0 || ("" + gameType).equals(appInfo.getGameType())) && ((cid < 0 || appInfo.cid == cid) && appInfo.getUid() == uid))) {
                found = true;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("existsInAppList packageName = ").append(packageName).append(", uid = ").append(uid).append(", exists = ").append(found);
        return found;
    }

    public List<AppInfo> getAppList(boolean z) {
        return parseAppList(z, 0, false);
    }

    /**
     * When z is false, every glist with a non-empty gid is returned; when it is true, the filter
     * below is applied.
     */
    public List<AppInfo> parseAppList(boolean z, int uid, boolean z2) {
        List<AppInfo> list = new ArrayList<>();
        String appListFileName = getAppListFileName(uid);
        String readFileContent = readFileContent(getConfigDir() + "game_res/3rd/config/" + appListFileName);
        if (TextUtils.isEmpty(readFileContent)) {
            return list;
        }
        ByteArrayInputStream byteArrayInputStream;
        try {
            if (TextUtils.isEmpty(readFileContent.trim())) {
                return list;
            }
            // Names are written with bare '&', which breaks XML, so all '&' are escaped. This
            // happens only if the text has no "&amp;" anywhere yet.
            String escaped = !readFileContent.contains("&amp;") ? readFileContent.replaceAll("&", "&amp;") : readFileContent;
            // Android's default charset is UTF-8, which matches the encoding passed to setInput.
            byteArrayInputStream = new ByteArrayInputStream(escaped.getBytes());
        } catch (Exception e) {
            new StringBuilder().append("getAllProviderApps e").append(e);
            e.printStackTrace();
            return list;
        }
        XmlPullParser newPullParser = Xml.newPullParser();
        try {
            newPullParser.setInput(byteArrayInputStream, "UTF-8");
            int eventType = newPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Tag names are compared case-insensitively; all other elements are skipped.
                if (eventType == XmlPullParser.START_TAG && newPullParser.getName().equalsIgnoreCase("glist")) {
                    String gid = newPullParser.getAttributeValue(null, "gid");
                    // A glist without gname throws here, outside the inner try, so parsing stops
                    // and the entries gathered so far are returned.
                    String gname = newPullParser.getAttributeValue(null, "gname").replaceAll("&amp;", "&");
                    String glib = newPullParser.getAttributeValue(null, "glib");
                    String savepath = newPullParser.getAttributeValue(null, "savepath");
                    String ppath = newPullParser.getAttributeValue(null, "ppath");
                    String gtype = newPullParser.getAttributeValue(null, "gtype");
                    String gcid = newPullParser.getAttributeValue(null, "gcid");
                    if (TextUtils.isEmpty(gcid)) {
                        // A missing or empty gcid is read as 3.
                        gcid = "3";
                    }
                    try {
                        // With z true, an entry is kept if gtype is 2 or 4, or if gcid is not "0",
                        // savepath is non-empty and gid parses to at least 100000. Example: gid
                        // "123456", gcid "3", savepath "/a" is kept, while gid "99" with the same
                        // values is dropped; a non-numeric gid in that branch is skipped through
                        // the catch.
                        if (!TextUtils.isEmpty(gid) && (!z
                                || String.valueOf(2).equals(gtype)
                                || String.valueOf(4).equals(gtype)
                                || !String.valueOf(0).equals(gcid) && !TextUtils.isEmpty(savepath)
                                && Integer.parseInt(gid) >= 100000)) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.setGameId(gid);
                            appInfo.setAppName(gname);
                            appInfo.setPackageName(glib);
                            appInfo.setPath(savepath);
                            appInfo.setIconPath(ppath);
                            // Without a gtype, AppInfo keeps its own default type.
                            if (!TextUtils.isEmpty(gtype)) {
                                appInfo.setGameType(gtype);
                            }
                            // A non-numeric gcid throws here and the entry is dropped by the catch
                            // below.
                            appInfo.cid = Integer.parseInt(gcid);
                            appInfo.setUid(uid);
                            list.add(appInfo);
                        }
                    } catch (Exception ignored) {
                    }
                }
                eventType = newPullParser.next();
            }
            byteArrayInputStream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StringBuilder().append("getAllProviderApps appList.size = ").append(list.size());
        return list;
    }

    @NonNull
    public synchronized String readFileContent(String path) {
        StringBuilder sb;
        sb = new StringBuilder();
        File file = new File(path);
        if (file.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
            } catch (Exception e) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("getAppListFileContent: Exception = ").append(e.getMessage());
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public String getAppListFileName(int uid) {
        String baseName;
        // Example: uid 3 gives "app_list3.config"; 0 or any negative uid gives "app_list.config".
        if (uid > 0) {
            baseName = "app_list" + uid;
        } else {
            baseName = "app_list";
        }
        return baseName + ".config";
    }

    public String getAppListFilePath(int uid) {
        return getConfigDir() + "game_res/3rd/config/" + getAppListFileName(uid);
    }

    public String getConfigDir() {
        // Needs init() first, since the storage root is resolved from this.context.
        return DialogUtil.getStorageRoot(this.context) + "/.dygameres.apps/";
    }

    public String getOwnerPackageName() {
        if (useFixedPackageName) {
            return "dygameres.apps";
        }
        try {
            // Without a context, this throws and "" is returned, and every path then contains ""
            // in rewriteAppList's check.
            return this.context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized void removeFromAppListFile2(String packageName, int uid, boolean z) {
        String appListFileName = getAppListFileName(uid);
        String filePath = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String tmpPath = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(filePath);
        if (TextUtils.isEmpty(readFileContent)) {
            return;
        }
        StringBuilder sb = new StringBuilder(readFileContent);
        int indexOf = sb.indexOf("glib=\"" + packageName + "\"");
        // A match at offset 0 is treated the same as no match.
        if (indexOf <= 0) {
            return;
        }
        int indexOf2 = sb.indexOf("/>", indexOf);
        int entryStart = 0;
        // Find the start of the <glist> entry that ends at indexOf2.
        while (entryStart >= 0 && entryStart < sb.length()) {
            // Walks from one glist start to the next until the first "/>" after it is the end of
            // the target entry. Example: in "<listpack><glist glib="a" /><glist glib="b"
            // /></listpack>", removing "b" steps from 0 to a's start and then to b's start.
            if (sb.indexOf("/>", entryStart) != indexOf2) {
                entryStart = sb.indexOf("<glist", entryStart + 1);
            } else {
                if (entryStart == 0) {
                    // When the first "/>" in the text already ends the target, the start is moved
                    // from 0 to the first glist tag; removing "a" in the example above deletes
                    // from offset 10.
                    entryStart = sb.indexOf("<glist", entryStart);
                }
                break;
            }
        }
        // Only the first entry with this glib is removed.
        sb.delete(entryStart, indexOf2 + 2);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("removeFromAppListFile() ======= ").append(packageName);
        writeBuilderToFile(sb, tmpPath, filePath);
    }

    public synchronized void removeGlistByLib(String gid, String packageName, int uid) {
        String appListFileName = getAppListFileName(uid);
        String filePath = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String tmpPath = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(filePath);
        if (TextUtils.isEmpty(readFileContent)) {
            return;
        }
        StringBuilder sb = new StringBuilder(readFileContent);
        // Requires glib="packageName" inside one self-closing glist tag, not just anywhere in the
        // file.
        int findGlistOffset = findGlistOffset(readFileContent, packageName);
        if (findGlistOffset < 0) {
            return;
        }
        // Deletes from the tag start through its closing "/>".
        sb.delete(findGlistOffset, sb.indexOf("/>", findGlistOffset) + 2);
        writeBuilderToFile(sb, tmpPath, filePath);
    }

    public synchronized void removeFromAppList(String packageName, boolean z) {
        removeFromAppListFile2(packageName, 0, z);
    }

    /**
     * Only the first non-null context is kept, stored as the application context, and later calls
     * change nothing. GameShortcutManager receives the context exactly as passed, and the return
     * of this allows getInstance().init(ctx).
     */
    public VersionManager init(Context context) {
        if (context != null && this.context == null) {
            this.context = context.getApplicationContext();
            GameShortcutManager.getInstance().initContext(context);
        }
        return this;
    }
}
