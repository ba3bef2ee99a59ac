package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.DialogInterface;

/**
 * On dismiss, forwards the checked flags and context to AssistantPermissions.handleDismiss,
 * passing null as its first argument.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final boolean[] checked;
    public final Context context;

    public DialogDismissListener(AssistantPermissions.DismissListener listener, boolean[] checked, Context context) {

        this.checked = checked;
        this.context = context;

    }

    @Override
    public final void onDismiss(DialogInterface dialog) {

        AssistantPermissions.handleDismiss(null, checked, context, dialog);

    }

}
