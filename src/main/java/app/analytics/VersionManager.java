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

/**
 * Singleton that keeps the per-uid app_list XML files under the config directory. Entries are
 * edited by string splicing on text read back as one line, and the synchronized methods serialize
 * edits within this process.
 */
public class VersionManager {
    public final boolean enabled = false;
    private Context context = null;
    private final Handler workerHandler;
    private static final String[] restrictedPackages = {"com.whatsapp", "com.facebook.orca", "com.facebook.katana", "com.ifreetalk.ftalk", "com.immomo.momo", "com.keramidas.TitaniumBackup", "com.taobao.taobao", "com.eg.android.AlipayGphone", "com.jiabin.xiaozhu", "com.tencent.karaoke", "com.taobao.fleamarket", "com.soft.blued", "com.sgiggle.production", "com.i428.findthespy2", "com.wuba.huoyun", "com.p1.mobile.putong", "com.smile.gifmaker", "com.jingdong.app.mall", "com.supercell.clashofclans.wdj", "com.alimama.moon", "com.supercell.clashofclans.kunlun", "com.duowan.mobile", "com.qzone", "com.supercell.clashofclans", "com.tencent.qq.kddi", "com.weiboyi.hermione", "com.happyelements.AndroidAnimal", "jp.naver.line.android", "com.supercell.clashofclans", "com.bbm", "com.instagram.android", "kik.android", "com.supercell.clashroyale", "com.snapchat.android", "com.viber.voip", "com.zing.zalo", "com.bsb.hike", "com.cmcm.whatscall", "org.telegram.messenger", "com.hcg.cok.gp", "com.sgiggle.production", "com.skype.raider", "com.madhead.chronosgate", "com.twitter.android", "com.supercell.boombeach", "com.beetalk", "com.UCMobile.intl", "com.grindrapp.android", "com.google.android.youtube", "com.olacabs.customer", "com.google.android.gm", "com.uc.browser.en"};
    public static boolean debugMode = false;
    public static int typeCustom = 4;
    public static int typeLocal = 5;
    public static int typeObb = 6;
    public static final List<String> cloneAppPackages = Arrays.asList("com.lbe.parallel.intl", "com.ludashi.dualspace", "do.multiple.cloner");
    private static VersionManager instance = null;
    public static boolean useFixedPackageName = true;

    private VersionManager() {
        // Priority 10 matches Process.THREAD_PRIORITY_BACKGROUND, so file writes queued here run
        // below the UI thread.
        HandlerThread handlerThread = new HandlerThread("VersionManagerWorker", 10);
        handlerThread.start();
        this.workerHandler = new WorkerHandler(handlerThread.getLooper());
    }

    private static void writeBuilderToFile(StringBuilder sb, String str, String str2) {
        writeContentToFile(sb.toString(), str, str2);
    }

    static void saveContent(String str, String str2, String str3) {
        writeContentToFile(str, str2, str3);
    }

    // Writes the content to a temporary file first, then renames it to the destination.
    private static void writeContentToFile(String str, String str2, String str3) {
        // Empty content returns before touching either file, so an empty string never truncates
        // the destination.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        File file = new File(str2);
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            // The temp path is cleared first so the new write does not start from a previous temp
            // file's content.
            if (file.exists() && !file.delete()) {
                new StringBuilder().append("writeContentToFile: Failed to delete existing file ").append(str2);
            }
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                bufferedWriter.write(str);
            }
            // The rename is what makes the new content appear at the destination. Exceptions are
            // only logged, so callers get no failure signal.
            if (!file.renameTo(new File(str3))) {
                new StringBuilder().append("writeContentToFile: Failed to rename ").append(str2).append(" to ").append(str3);
            }
        } catch (Exception e) {
            Log.e("VersionManager", "writeContentToFile: Exception", e);
        }
    }

    /** 64-bit clones are warmed up once after they are made. */
    public static boolean shouldPreStart(Context context, String pkg) {
        return AbiUtil.isArm64App(context, pkg);
    }

    public static boolean isRestrictedPackage(Context context, String str) {
        if (str == null) {
            return false;
        }
        boolean z = false;
        // The loop keeps scanning after a match, so names listed twice in the array make no
        // difference.
        for (String str2 : restrictedPackages) {
            if (str.equals(str2)) {
                z = true;
            }
        }
        // A non-empty whitelist lifts the restriction.
        if (z) {
            String[] whitelist = WhitelistManager.getInstance().getWhitelist(context);
            if (whitelist != null && whitelist.length > 0) {
                return false;
            }
        }
        return z;
    }

    /**
     * Returns the offset of the first self-closing <glist .../> whose text contains glib="str2",
     * or -1. For "<listpack><glist glib="a" /></listpack>" and "a" this is 10. A '>' inside an
     * attribute value ends the regex match early.
     */
    public static int findGlistOffset(String str, String str2) {
        if (str == null || str2 == null) {
            return -1;
        }
        Matcher matcher = Pattern.compile("<glist[^>]*/>").matcher(str);
        while (matcher.find()) {
            if (matcher.group().contains("glib=\"" + str2 + "\"")) {
                return matcher.start();
            }
        }
        return -1;
    }

    /**
     * what 1 writes the bundle's "content" to "dstPath" by way of dstPath.tmp. what 2 adds the
     * AppInfo in obj. Any other code is ignored.
     */
    class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int i = message.what;
            if (i != 1) {
                if (i == 2) {
                    VersionManager.this.addApp((AppInfo) message.obj);
                    return;
                }
                return;
            }
            BaseBundle data = message.getData();
            String string = data.getString("dstPath");
            VersionManager.saveContent(data.getString("content"), string + ".tmp", string);
        }
    }

    /**
     * The worker thread starts on the first call.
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

    /**
     * init must have run first; otherwise the context access throws, the exception is caught, and
     * null is returned. Returns null if no package info is found. The entry is written only if
     * this uid's file has no entry for the package, of any type or cid.
     */
    public AppInfo buildAppInfo(String str, int i, boolean z, String str2) {
        AppInfo appInfo = null;
        try {
            PackageManager packageManager = this.context.getPackageManager();
            ObbUtil obbUtil = ObbUtil.INSTANCE;
            boolean isInCacheDir = obbUtil.isInCacheDir(this.context, str2);
            // Paths in the OBB cache dir are read as archives from their base APK instead of the
            // installed package.
            PackageInfo packageInfo = isInCacheDir ? ApkParser.getPackageArchiveInfo(this.context, ApkPathUtil.ensureBaseApk(str2)) : packageManager.getPackageInfo(str, PackageManager.GET_META_DATA);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }
            String charSequence = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            String str3 = packageInfo.packageName;
            int i2 = isInCacheDir ? typeObb : typeLocal;
            appInfo = new AppInfo();
            // The id is the decimal hashCode of label plus package, so it can be negative.
            appInfo.setGameId("" + (charSequence + str3).hashCode());
            appInfo.setAppName(charSequence);
            appInfo.setPackageName(str3);
            appInfo.setGameType("" + i2);
            appInfo.setIconPath(isInCacheDir ? obbUtil.getIconPath(this.context, str3) : AppBaseHelper.getDefaultIconPath(this.context));
            appInfo.setPath(str2);
            appInfo.setCid(0);
            appInfo.setUid(i);
            if (!isInAppListCheck(str, -1, 0, i, z)) {
                addToAppListFile2(appInfo, z);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Rebuilds the whole file from the list and sets new icon and save paths on the passed AppInfo
     * objects. The temp name does not carry the uid, so it is the same name uid 0's add uses.
     */
    public synchronized void rewriteAppList(List<AppInfo> list, int i) {
        int lastIndexOf;
        String str = getConfigDir() + "game_res/3rd/config/app_list";
        if (i > 0) {
            str = str + i;
        }
        String str2 = str + ".config";
        String str3 = getConfigDir() + "game_res/3rd/config/app_list.config.tmp";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">    </listpack>");
        for (AppInfo appInfo : list) {
            // Looked up on each pass so every entry lands before the closing tag, keeping list
            // order.
            lastIndexOf = sb.lastIndexOf("</listpack>");
            String path = appInfo.getPath();
            String iconPathAlt = appInfo.getIconPathAlt();
            // Only paths inside the own storage (or empty ones) are rewritten.
            if (path == null || path.length() <= 1 || path.contains(getOwnerPackageName())) {
                if (path != null && path.length() > 1) {
                    // Expects the path to contain "jar/". The icon goes in the sibling icon/
                    // directory and keeps the old icon's extension, defaulting to .png. For
                    // example, ".../x/jar/com.a.apk" with icon "a.webp" becomes
                    // ".../x/icon/com.a.webp" and ".../x/jar/com.a.jar".
                    iconPathAlt = path.substring(0, path.indexOf("jar/")) + "icon/" + appInfo.getPackageName() + (TextUtils.isEmpty(iconPathAlt) ? ".png" : iconPathAlt.substring(iconPathAlt.lastIndexOf(".")));
                    path = path.replace(".dload", "").replace(".apk", ".jar");
                } else {
                    iconPathAlt = "";
                    path = iconPathAlt;
                }
            }
            appInfo.setIconPath(iconPathAlt);
            appInfo.setPath(path);
            insertGlistEntry(sb, lastIndexOf, appInfo);
        }
        writeBuilderToFile(sb, str3, str2);
    }

    public synchronized void addApp(AppInfo appInfo) {
        addToAppListFile2(appInfo, false);
    }

    public synchronized void addToAppListFile2(AppInfo appInfo, boolean z) {
        boolean z2;
        String appListFileName = getAppListFileName(appInfo.getUid());
        String str = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String str2 = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(str);
        StringBuilder sb = new StringBuilder();
        sb.append("addToAppListFile():content=").append(readFileContent);
        if (TextUtils.isEmpty(readFileContent)) {
            readFileContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\"></listpack>";
            z2 = true;
        } else {
            z2 = false;
        }
        StringBuilder sb2 = new StringBuilder(readFileContent);
        // In a new file the entry goes before </listpack>. Otherwise it goes right after the last
        // "/>", or before the last "</" if no entry exists yet.
        int lastIndexOf = z2 ? sb2.lastIndexOf("</listpack>") : sb2.lastIndexOf("/>") >= 0 ? sb2.lastIndexOf("/>") + 2 : sb2.lastIndexOf("</");
        int indexOf = sb2.indexOf("glib=\"" + appInfo.getPackageName() + "\"");
        if (indexOf >= 0) {
            // Skip if the same entry with this game type already exists, unless its type is 7.
            int gameTypeIndex = sb2.indexOf("gtype=\"" + appInfo.getGameType() + "\"", indexOf);
            int valueStart = sb2.indexOf("\"", gameTypeIndex) + 1;
            String existingType = sb2.substring(valueStart, sb2.indexOf("\"", valueStart));
            int entryEnd = sb2.indexOf("/>", indexOf);
            if (gameTypeIndex >= 0 && gameTypeIndex < entryEnd && !String.valueOf(7).equals(existingType)) {
                return;
            }
        }
        insertGlistEntry(sb2, lastIndexOf, appInfo);
        // Polls every 20 ms until the temp file left by another write has been renamed away or
        // stops changing. Interrupts are printed and the wait continues.
        File tmpFile = new File(str2);
        long lastModified = -1L;
        while (tmpFile.exists() && tmpFile.lastModified() != lastModified) {
            lastModified = tmpFile.lastModified();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        writeBuilderToFile(sb2, str2, str);
    }

    /**
     * Only '&' in the name is escaped, and only when the name holds no "&amp;" yet. The other
     * values must not contain '"', because later edits find values by the next quote.
     */
    private static void insertGlistEntry(StringBuilder sb, int i, AppInfo appInfo) {
        String appName = appInfo.getAppName();
        sb.insert(i, new StringBuilder().append("<glist gid=\"").append(appInfo.getGameId()).append("\" ").append("gname=\"").append(appName.contains("&amp;") ? appName : appName.replaceAll("&", "&amp;")).append("\" ").append("glib=\"").append(appInfo.getPackageName()).append("\" ").append("ppath=\"").append(appInfo.getIconPathAlt()).append("\" ").append("gtype=\"").append(appInfo.getGameType()).append("\" ").append("gcid=\"").append(appInfo.cid).append("\" ").append("savepath=\"").append(appInfo.getPath()).append("\" ").append("/>").toString());
    }

    /**
     * str is a gid, str2 a package and str3 the file. The entry is found by gid first, then by
     * glib. Any null argument, a missing file, entry or key returns null without writing, even if
     * earlier keys were already replaced in memory.
     */
    public synchronized StringBuilder editAppListFileDetail2(String str, String str2, Map<String, String> map, String str3) {
        StringBuilder sb;
        if (str != null) {
            if (str2 != null && map != null && str3 != null) {
                if (!new File(str3).exists()) {
                    return null;
                }
                String readFileContent = readFileContent(str3);
                int indexOf = readFileContent.indexOf("<glist gid=\"" + str + "\"");
                if (indexOf < 0) {
                    indexOf = readFileContent.indexOf("glib=\"" + str2 + "\"");
                    if (indexOf < 0) {
                        return null;
                    }
                }
                Set<String> keySet = map.keySet();
                sb = new StringBuilder(readFileContent);
                for (String str4 : keySet) {
                    // Each key is searched from the entry start, so a key absent from this entry
                    // matches in a later one. Replacing "gtype" with "7" turns gtype="5" into
                    // gtype="7".
                    int indexOf2 = sb.indexOf(str4 + "=", indexOf);
                    if (indexOf2 < 0) {
                        new StringBuilder().append("editAppListFileDetail() key").append(str4).append("not exist return");
                        return null;
                    }
                    int indexOf3 = sb.indexOf("\"", indexOf2) + 1;
                    sb.delete(indexOf3, sb.indexOf("\"", indexOf3));
                    sb.insert(indexOf3, map.get(str4));
                }
                writeBuilderToFile(sb, str3 + ".tmp", str3);
                return sb;
            }
        }
        return null;
    }

    public void editAppListDetail(String str, String str2, Map<String, String> map, int i) {
        editAppListFileDetail2(str, str2, map, getAppListFilePath(i));
    }

    public boolean isInAppList(String str, int i, int i2) {
        return isInAppListCheck(str, i, i2, 0, false);
    }

    public boolean isInAppListForUid(String str, int i, int i2, int i3) {
        return isInAppListCheck(str, i, i2, i3, false);
    }

    /**
     * A negative type (i) or cid (i2) matches any value. Only the file of uid i3 is read.
     */
    public boolean isInAppListCheck(String str, int i, int i2, int i3, boolean z) {
        boolean z2 = false;
        for (AppInfo appInfo : parseAppList(false, i3, z)) {
            if (appInfo.getPackageName().equals(str) && ((i < 0 || ("" + i).equals(appInfo.getGameType())) && ((i2 < 0 || appInfo.cid == i2) && appInfo.getUid() == i3))) {
                z2 = true;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("existsInAppList packageName = ").append(str).append(", uid = ").append(i3).append(", exists = ").append(z2);
        return z2;
    }

    public List<AppInfo> getAppList(boolean z) {
        return parseAppList(z, 0, false);
    }

    public List<AppInfo> parseAppList(boolean z, int i, boolean z2) {
        List<AppInfo> list = new ArrayList<>();
        String appListFileName = getAppListFileName(i);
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
            String str = !readFileContent.contains("&amp;") ? readFileContent.replaceAll("&", "&amp;") : readFileContent;
            byteArrayInputStream = new ByteArrayInputStream(str.getBytes());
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
                if (eventType == XmlPullParser.START_TAG && newPullParser.getName().equalsIgnoreCase("glist")) {
                    String gid = newPullParser.getAttributeValue(null, "gid");
                    // A glist without gname throws outside the inner try. The outer catch then
                    // ends parsing, and earlier entries are kept.
                    String gname = newPullParser.getAttributeValue(null, "gname").replaceAll("&amp;", "&");
                    String glib = newPullParser.getAttributeValue(null, "glib");
                    String savepath = newPullParser.getAttributeValue(null, "savepath");
                    String ppath = newPullParser.getAttributeValue(null, "ppath");
                    String gtype = newPullParser.getAttributeValue(null, "gtype");
                    String gcid = newPullParser.getAttributeValue(null, "gcid");
                    if (TextUtils.isEmpty(gcid)) {
                        // A missing gcid counts as cid 3.
                        gcid = "3";
                    }
                    try {
                        // With z set, an entry is kept only if its gtype is 2 or 4, or its gcid is
                        // not "0", its savepath is non-empty and its numeric gid is at least
                        // 100000. A non-numeric gid there drops the entry silently.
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
                            if (!TextUtils.isEmpty(gtype)) {
                                appInfo.setGameType(gtype);
                            }
                            appInfo.cid = Integer.parseInt(gcid);
                            appInfo.setUid(i);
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

    /**
     * Lines are joined without separators, so offsets used by the edit methods refer to this
     * single-line text. Returns "" for a missing file, and whatever was read before an error.
     */
    @NonNull
    public synchronized String readFileContent(String str) {
        StringBuilder sb;
        sb = new StringBuilder();
        File file = new File(str);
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

    public String getAppListFileName(int i) {
        String str;
        // uid 0 or below gives app_list.config, and uid 3 gives app_list3.config.
        if (i > 0) {
            str = "app_list" + i;
        } else {
            str = "app_list";
        }
        return str + ".config";
    }

    public String getAppListFilePath(int i) {
        return getConfigDir() + "game_res/3rd/config/" + getAppListFileName(i);
    }

    public String getConfigDir() {
        return DialogUtil.getStorageRoot(this.context) + "/.dygameres.apps/";
    }

    public String getOwnerPackageName() {
        // The fixed name is part of the config dir name, so rewriteAppList treats paths under that
        // dir as its own.
        if (useFixedPackageName) {
            return "dygameres.apps";
        }
        try {
            return this.context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized void removeFromAppListFile2(String str, int i, boolean z) {
        String appListFileName = getAppListFileName(i);
        String str2 = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String str3 = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(str2);
        if (TextUtils.isEmpty(readFileContent)) {
            return;
        }
        StringBuilder sb = new StringBuilder(readFileContent);
        int indexOf = sb.indexOf("glib=\"" + str + "\"");
        // Offset 0 cannot hold a glib attribute because the file starts with the XML header, so 0
        // is treated like not found.
        if (indexOf <= 0) {
            return;
        }
        int indexOf2 = sb.indexOf("/>", indexOf);
        int i2 = 0;
        // Find the start of the <glist> entry that ends at indexOf2.
        while (i2 >= 0 && i2 < sb.length()) {
            if (sb.indexOf("/>", i2) != indexOf2) {
                i2 = sb.indexOf("<glist", i2 + 1);
            } else {
                if (i2 == 0) {
                    i2 = sb.indexOf("<glist", i2);
                }
                break;
            }
        }
        sb.delete(i2, indexOf2 + 2);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("removeFromAppListFile() ======= ").append(str);
        writeBuilderToFile(sb, str3, str2);
    }

    public synchronized void removeGlistByLib(String str, String str2, int i) {
        String appListFileName = getAppListFileName(i);
        String str3 = getConfigDir() + "game_res/3rd/config/" + appListFileName;
        String str4 = getConfigDir() + "game_res/3rd/config/" + appListFileName + ".tmp";
        String readFileContent = readFileContent(str3);
        if (TextUtils.isEmpty(readFileContent)) {
            return;
        }
        StringBuilder sb = new StringBuilder(readFileContent);
        // Requires glib="str2" inside one self-closing glist tag, not just anywhere in the file.
        int findGlistOffset = findGlistOffset(readFileContent, str2);
        if (findGlistOffset < 0) {
            return;
        }
        sb.delete(findGlistOffset, sb.indexOf("/>", findGlistOffset) + 2);
        writeBuilderToFile(sb, str4, str3);
    }

    public synchronized void removeFromAppList(String str, boolean z) {
        removeFromAppListFile2(str, 0, z);
    }

    public VersionManager init(Context context) {
        // Only the first non-null context is kept, stored as the application context. Later calls
        // change nothing.
        if (context != null && this.context == null) {
            this.context = context.getApplicationContext();
            GameShortcutManager.getInstance().initContext(context);
        }
        return this;
    }
}
