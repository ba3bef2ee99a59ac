/*
 * Keeps references to the dismiss listener, the flag array and the context given at construction,
 * and passes them along when the dialog closes. The array is stored as the same reference, not a
 * copy, so changes made to its elements before dismissal are what the handler sees.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.DialogInterface;

/**
 * On dismiss, forwards the listener, the checked flags and context to
 * AssistantPermissions.handleDismiss.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AssistantPermissions.DismissListener listener;
    public final boolean[] checked;
    public final Context context;

    public DialogDismissListener(AssistantPermissions.DismissListener listener, boolean[] checked, Context context) {
        this.listener = listener;
        this.checked = checked;
        this.context = context;

    }

    @Override
    public final void onDismiss(DialogInterface dialog) {

        AssistantPermissions.handleDismiss(listener, checked, context, dialog);

    }

}
