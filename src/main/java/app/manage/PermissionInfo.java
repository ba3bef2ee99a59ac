/*
 * Carries a launcher's permission package and activity plus the key they were looked up by. Each
 * field starts as an empty string, so getters return null only if a setter stored null. The key is
 * written but never read here.
 */
package app.manage;

public class PermissionInfo {
    String key = "";
    String permissionPackage = "";
    String activity = "";

    public String getActivity() {
        return this.activity;
    }

    public String getPermissionPackage() {
        return this.permissionPackage;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setPermissionPackage(String permissionPackage) {
        this.permissionPackage = permissionPackage;
    }

}
