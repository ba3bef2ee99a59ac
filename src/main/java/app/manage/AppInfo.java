/*
 * Describes one app entry: package and display name, icon as a Drawable or a path, install path,
 * game id and type, user id and some display flags. getKey joins package name and uid into one
 * identifier, and one constructor copies every field of another instance.
 */
package app.manage;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class AppInfo {
    /**
     * Public and read directly by the copy constructor and toString; setCid writes the same field.
     */
    public int cid;
    private String appName;
    private String gameId;
    /**
     * Starts at 1 and is copied as is by the copy constructor.
     */
    public float scale = 1f;
    private String packageName;
    private Drawable icon;
    public boolean rename;
    private String iconPath;
    private String gameType;
    private boolean preToList;
    private int uid;
    /**
     * No setter exists, so only the copy constructor can change this from false.
     */
    private boolean arm64;
    private String path;

    public AppInfo() {
    }

    /**
     * Package name and uid joined by an underscore, e.g. package "a.b" with uid 10 gives "a.b_10".
     * A null package gives "null_10".
     */
    public String getKey() {
        return packageName + "_" + uid;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameType() {
        return gameType;
    }

    /**
     * Returns the same field as getIconPath.
     */
    public String getIconPathAlt() {
        return iconPath;
    }

    public String getPath() {
        return path;
    }

    public int getUid() {
        return uid;
    }

    public boolean isArm64() {
        return arm64;
    }

    public boolean isPreToList() {
        return preToList;
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints every field except scale, with the icon shown through the Drawable's own
        // toString.
        return "GaltenorAppInfo{cid=" + this.cid + ", rename=" + this.rename + ", gameId='" + this.gameId + "', appPackageName='" + this.packageName + "', appName='" + this.appName + "', appIcon=" + this.icon + ", iconPath='" + this.iconPath + "', path='" + this.path + "', gameType='" + this.gameType + "', isPreToList=" + this.preToList + ", uid=" + this.uid + ", isArm64=" + this.arm64 + '}';
    }

    public void setPreToList(boolean preToList) {
        this.preToList = preToList;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public AppInfo(String packageName, String appName, Bitmap bitmap, String iconPath, String path, String gameType, String gameId) {
        this.packageName = packageName;
        this.appName = appName;
        // A null bitmap leaves icon null. Otherwise the bitmap is wrapped with the BitmapDrawable
        // constructor that takes no Resources.
        if (bitmap != null) {
            this.icon = new BitmapDrawable(bitmap);
        }
        this.iconPath = iconPath;
        this.path = path;
        this.gameType = gameType;
        this.gameId = gameId;
    }

    /**
     * Copies all thirteen fields. The Drawable is shared by reference, not duplicated, so both
     * instances point to the same icon object.
     */
    public AppInfo(AppInfo appInfo) {
        this.packageName = appInfo.getPackageName();
        this.appName = appInfo.getAppName();
        this.icon = appInfo.getIcon();
        this.iconPath = appInfo.getIconPath();
        this.path = appInfo.getPath();
        this.gameType = appInfo.getGameType();
        this.gameId = appInfo.getGameId();
        this.cid = appInfo.cid;
        this.preToList = appInfo.isPreToList();
        this.uid = appInfo.getUid();
        this.arm64 = appInfo.isArm64();
        this.scale = appInfo.scale;
        this.rename = appInfo.rename;
    }
}
