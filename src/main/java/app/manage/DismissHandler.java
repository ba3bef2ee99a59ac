/*
 * Turns a dialog dismissal into a call to B32InstallHelper.onDialogDismissed. It forwards the
 * checked-item array, context and callback captured at construction, together with the dialog
 * being dismissed.
 */
package app.manage;

import android.content.Context;
import android.content.DialogInterface;

import com.brabezo.home.grid.B32InstallHelper;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Held by reference, so any change made to the array while the dialog is open is what the
     * dismiss handler receives.
     */
    public final boolean[] checkedItems;
    public final Context context;
    private final B32InstallHelper.DismissCallback callback;

    public DismissHandler(boolean[] checkedItems, Context context, B32InstallHelper.DismissCallback callback) {
        this.checkedItems = checkedItems;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        B32InstallHelper.onDialogDismissed(this.checkedItems, this.context, this.callback, dialog); // Pass the dialog reference
    }
}
