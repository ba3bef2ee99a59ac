// Stand-in for the clone engine (the VM SDK's app.analytics.AppLauncher, which installs an app into a
// virtual user space and runs it there). It keeps a persisted record of the clones it was asked to
// make - package, user id, label, icon path, apk path, plus per-clone settings - in
// <filesDir>/vm/clones.json, answers queries from that record, and "runs" a clone by starting the
// package's launch intent.
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AppLauncher {
    private static final AppLauncher INSTANCE = new AppLauncher();
    private static Context context;
    private List<JSONObject> clones;

    public static AppLauncher getInstance() {
        return INSTANCE;
    }

    /** The engine works in the given context's application from now on. */
    public static void attach(Context ctx) {
        if (ctx != null && context == null) context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    private static Context context() {
        if (context == null) {
            try {
                attach((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (Exception ignored) {
            }
        }
        return context;
    }

    private File file() {
        return new File(context().getFilesDir(), "vm/clones.json");
    }

    private synchronized List<JSONObject> clones() {
        if (clones == null) {
            clones = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) clones.add(array.getJSONObject(i));
            } catch (Exception ignored) {
            }
        }
        return clones;
    }

    private synchronized void save() {
        try {
            File f = file();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new JSONArray(clones()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized JSONObject find(String pkg, int uid) {
        for (JSONObject c : clones()) if (c.optString("pkg").equals(pkg) && c.optInt("uid") == uid) return c;
        return null;
    }

    /** Makes (or refreshes) the clone of pkg for user uid from the apk at path (or the installed package). */
    public synchronized boolean install(Context ctx, int uid, String pkg, String path, boolean a, boolean b, boolean c, boolean d) {
        attach(ctx);
        PackageManager pm = context().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(pkg, 0);
        } catch (Exception ignored) {
        }
        if (info == null && path != null && new File(path).isFile()) info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) return false;
        try {
            JSONObject clone = find(pkg, uid);
            if (clone == null) clones().add(clone = new JSONObject().put("pkg", pkg).put("uid", uid));
            String icon = new File(context().getFilesDir(), "vm/icons/" + pkg + "_" + uid + ".png").getPath();
            saveIcon(info.applicationInfo.loadIcon(pm), icon);
            clone.put("label", info.applicationInfo.loadLabel(pm).toString()).put("icon", icon)
                    .put("apk", path != null && !path.isEmpty() ? path : info.applicationInfo.sourceDir);
            save();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The package installer's name for install (a clone from the apk at path). */
    public boolean installApp(Context ctx, int uid, String pkg, String path, boolean a, boolean b, boolean c, boolean d) {
        return install(ctx, uid, pkg, path, a, b, c, d);
    }

    public boolean addApp(Context ctx, int uid, String pkg, String path, boolean a, boolean b, boolean c, boolean d) {
        return install(ctx, uid, pkg, path, a, b, c, d);
    }

    private static void saveIcon(Drawable drawable, String path) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception ignored) {
        }
    }

    /** Warms a clone up; the stand-in has nothing to warm, so it answers whether the clone exists. */
    public boolean preStart(Context ctx, String apkPath, String pkg, int uid) {
        return isInstalled(pkg, uid);
    }

    public boolean isInstalled(String pkg, int uid) {
        return find(pkg, uid) != null;
    }

    public synchronized void uninstallApp(Context ctx, String pkg, int flags, int uid) {
        clones().remove(find(pkg, uid));
        save();
    }

    /** The clone's package as the engine holds it (its label and apk path come from the record), or null. */
    public PackageInfo getPackageInfo(int uid, String pkg, int flags) {
        JSONObject clone = find(pkg, uid);
        if (clone == null) return null;
        PackageInfo info;
        try {
            info = context().getPackageManager().getPackageInfo(pkg, flags);
        } catch (Exception e) {
            info = context().getPackageManager().getPackageArchiveInfo(clone.optString("apk"), flags);
        }
        if (info != null && info.applicationInfo != null) info.applicationInfo.sourceDir = clone.optString("apk");
        return info;
    }

    /** Per-clone setting kept with the record (null when unset). */
    public String getSetting(int uid, String pkg, String key) {
        JSONObject clone = find(pkg, uid);
        return clone == null || clone.isNull(key) ? null : clone.optString(key);
    }

    public synchronized boolean setSetting(int uid, String pkg, String key, String value) {
        JSONObject clone = find(pkg, uid);
        if (clone == null) return false;
        try {
            clone.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            return false;
        }
        save();
        return true;
    }

    /** Runs the clone: the stand-in starts the package's own launch intent. */
    public boolean launch(Context ctx, Builder builder) {
        attach(ctx);
        if (!isInstalled(builder.packageName, builder.uid)) return false;
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(builder.packageName);
        if (intent == null) return false;
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** Re-makes the clone from the apk the request names (the stand-in installs at once). */
    public boolean requestUpdate(Context ctx, UpdateRequestBuilder request) {
        return isInstalled(request.packageName, request.uid) && install(ctx, request.uid, request.packageName, request.apkPath, false, false, false, false);
    }

    /** Makes or refreshes the clone from the apk the request names; false when that apk is not there. */
    public boolean installOrUpdate(Context ctx, UpdateRequestBuilder request) {
        return request.apkPath != null && new File(request.apkPath).isFile() && install(ctx, request.uid, request.packageName, request.apkPath, false, false, false, false);
    }

    /** The stand-in lifts no hidden-API limits in its clones: state 0. */
    public int getHiddenApiState() {
        return 0;
    }

    /** How many user ids hold clones. */
    public static int getUserCount(Context ctx) {
        attach(ctx);
        java.util.Set<Integer> uids = new java.util.HashSet<>();
        for (JSONObject c : INSTANCE.clones()) uids.add(c.optInt("uid"));
        return uids.size();
    }

    /** The stand-in runs no 32-bit assistant: the info names only the master (this app). */
    public Bundle queryAssistantInfo(int flag) {
        Bundle info = new Bundle();
        info.putString("master.pkg", context().getPackageName());
        info.putString("master.abi", android.os.Process.is64Bit() ? "64" : "32");
        info.putInt("master.uid", android.os.Process.myUid());
        return info;
    }

    public String getAssistantPackageName() {
        return "";
    }

    public boolean checkAssistant(String pkg, int flag) {
        return false;
    }

    /** The highest user id holding a clone (0 when none). */
    public static int getMaxUid(Context ctx) {
        attach(ctx);
        int max = 0;
        for (JSONObject c : INSTANCE.clones()) max = Math.max(max, c.optInt("uid"));
        return max;
    }

    /**
     * The processes that run a clone of user uid. The stand-in runs a clone by starting the package's
     * own launch intent, outside this app, so only this app's own processes that host such a package count.
     */
    public List<android.app.ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(int uid) {
        List<android.app.ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        List<android.app.ActivityManager.RunningAppProcessInfo> all =
                ((android.app.ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (all != null) for (android.app.ActivityManager.RunningAppProcessInfo p : all) {
            if (p.pkgList != null) for (String pkg : p.pkgList) if (isInstalled(pkg, uid)) { result.add(p); break; }
        }
        return result;
    }

    public static class Builder {
        String packageName;
        int uid;
        String path;

        public Builder setUid(int uid) {
            this.uid = uid;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }
    }

    public static class UpdateRequestBuilder {
        String packageName;
        int uid;
        String apkPath;

        public UpdateRequestBuilder setUid(int uid) {
            this.uid = uid;
            return this;
        }

        public UpdateRequestBuilder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public UpdateRequestBuilder setApkPath(String apkPath) {
            this.apkPath = apkPath;
            return this;
        }

        public UpdateRequestBuilder setReplace(boolean replace) {
            return this;
        }

        public UpdateRequestBuilder setSilent(boolean silent) {
            return this;
        }

        public UpdateRequestBuilder setStartAfterInstall(boolean start) {
            return this;
        }

        public UpdateRequestBuilder setInnerApk(boolean inner) {
            return this;
        }

        public UpdateRequestBuilder setNotify(boolean notify) {
            return this;
        }

        public UpdateRequestBuilder setForceInstall(boolean force) {
            return this;
        }

        public UpdateRequestBuilder setAutoStart(boolean autoStart) {
            return this;
        }

        public UpdateRequestBuilder setDelayed(boolean delayed) {
            return this;
        }

        public UpdateRequestBuilder setSilentInstall(boolean silent) {
            return this;
        }
    }
}
