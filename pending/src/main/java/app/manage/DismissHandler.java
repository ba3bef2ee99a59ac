package app.manage;

import android.content.Context;
import android.content.DialogInterface;

import com.launcher.home.grid.BaseSku;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final boolean[] checkedItems;
    public final Context context;

    public DismissHandler(boolean[] checkedItems, Context context, BaseSku.DismissCallback callback) {
        this.checkedItems = checkedItems;
        this.context = context;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        BaseSku.onDialogDismissed(this.checkedItems, this.context, null, dialog); // Pass the dialog reference
    }
}
