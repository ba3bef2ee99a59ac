/*
 * Holds process-wide app-editing flags in static fields. The getters read only these in-memory
 * values, while setAddAnim, setEditAppIndex and setSelectAdd also mirror their value to
 * SettingsStore as a boolean; pending is kept in memory only.
 */
package app.analytics;

import com.galtenor.kxqp.util.SettingsStore;

public class AppEditState {
    /**
     * -1 means no app is being edited; setEditAppIndex persists only whether the index differs
     * from -1, never the index itself.
     */
    private static int editAppIndex = -1;
    private static boolean pending;
    private static boolean selectAdd;
    private static boolean addAnim;

    public static int getEditAppIndex() {
        return editAppIndex;
    }

    public static boolean isAddAnim() {
        return addAnim;
    }

    public static boolean isPending() {
        return pending;
    }

    public static boolean isSelectAdd() {
        return selectAdd;
    }

    public static void setAddAnim(boolean add) {
        addAnim = add;
        SettingsStore.putBoolean("add_anim", add);
    }

    public static void setEditAppIndex(int index) {
        editAppIndex = index;
        SettingsStore.putBoolean("edit_app", index != -1);
    }

    public static void setPending(boolean value) {
        pending = value;
    }

    public static void setSelectAdd(boolean add) {
        selectAdd = add;
        SettingsStore.putBoolean("select_add", add);
    }
}
