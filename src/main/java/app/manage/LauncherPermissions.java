/*
 * Maps a lowercase brand_model key to the launcher package and activity that handle its shortcut
 * permission. getPermissionConfig reads these from a JSON literal whose properties are named
 * key_permissionPkgName and key_permissionActivity. isActivityInPackage checks that such a
 * component can be resolved, and getModelTier sorts the current device into one of two fixed model
 * lists.
 */
package app.manage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceUtils;

public class LauncherPermissions {
    /**
     * The two suffixes are appended after an underscore to the key to form the JSON property
     * names, e.g. key "k" gives "k_permissionPkgName" and "k_permissionActivity".
     */
    private static String pkgNameSuffix = "permissionPkgName";

    private static String activitySuffix = "permissionActivity";

    public static final String[] fallbackModels = new String[]{"vivo_vivox5max+", "oppo_a31c"};

    public static final String[] defaultModels = new String[]{"vivo_vivox3f", "oppo_oppor7", "oppo_oppor9", "smartisan_od103"};

    /**
     * Property names in this JSON follow the form brand_model_suffix that getPermissionConfig
     * builds.
     */
    private static String permissionConfigJson = "{\n    \"oppo_oppor11_permissionActivity\": \"com.oppo.launcher.shortcut.ShortcutSettingsActivity\",\n    \"oppo_oppor11_permissionPkgName\": \"com.oppo.launcher\",\n    \"vivo_vivox7_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n    \"vivo_vivox7_permissionPkgName\": \"com.bbk.launcher2\",\n    \"vivo_vivox9s_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n    \"vivo_vivox9s_permissionPkgName\": \"com.bbk.launcher2\",\n     \"vivo_vivoy51a_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n    \"vivo_vivoy51a_permissionPkgName\": \"com.bbk.launcher2\"\n}";

    // Looks up the launcher's permission package and activity for a brand_model key
    public static PermissionInfo getPermissionConfig(String key) {

        String activity;
        // A plain text search rejects unknown keys before parsing. The leading quote makes the
        // match exact at the start, so "x" does not match "ax_permissionPkgName".
        if (TextUtils.isEmpty(key) || (!permissionConfigJson.contains("\"" + key + "_" + pkgNameSuffix + "\"")
                && !permissionConfigJson.contains("\"" + key + "_" + activitySuffix + "\"")))
            return null;
        try {
            JSONObject config = new JSONObject(permissionConfigJson);
            // optString gives "" for a missing property, so an entry may lack one of the two
            // values. The matching PermissionInfo field then keeps its empty default.
            String permissionPackage = config.optString(key + "_" + pkgNameSuffix);
            activity = config.optString(key + "_" + activitySuffix);
            PermissionInfo permissionInfo = new PermissionInfo();
            if (!TextUtils.isEmpty(permissionPackage)) {
                permissionInfo.setPermissionPackage(permissionPackage);
            }
            if (!TextUtils.isEmpty(activity)) {
                permissionInfo.setActivity(activity);
            }
            permissionInfo.setKey(key);
            return permissionInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isActivityInPackage(Context context, String packageName, String activityName) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        boolean exists;
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, activityName);

            // The explicit component resolves to null when the package is absent or does not
            // declare that activity.
            if (intent.resolveActivityInfo(packageManager, intent.getFlags()) == null) {
                exists = false;
            } else {
                Log.v("PhoneUtil", "isExitstActivityInPkg:exist " + activityName);
                exists = true;
            }
        } catch (Exception e) {
            Log.e("PhoneUtil", "exception = " + e.getMessage());
            exists = false;
        }

        return exists;
    }

    // 0 for a device in fallbackModels, 1 for one in defaultModels, -1 otherwise
    public static int getModelTier() {
        List<String> list = Arrays.asList(fallbackModels);
        List<String> defaultList = Arrays.asList(defaultModels);
        // Lowercased with spaces removed, e.g. brand "Foo" and model "Bar X" give "foo_barx".
        String modelInfo = (DeviceUtils.getBrand() + "_" + DeviceUtils.getModel()).trim().toLowerCase();
        modelInfo = modelInfo.replace(" ", "");

        // The fallback list is checked first, so a model listed in both lists gets 0.
        if (list.contains(modelInfo)) {
            return 0;
        }
        if (defaultList.contains(modelInfo)) {
            return 1;
        }
        return -1;
    }
}
