package com.galtenor.kxqp.util;

import android.content.Context;

/** Worker-thread task: queries the assistant's status (the result goes on to the UI thread). */
final class AssistantCheckTask implements Runnable {
    private final Context context;
    private final AssistantPermissions.DismissListener dismissListener;

    AssistantCheckTask(Context context, AssistantPermissions.DismissListener dismissListener) {
        this.context = context;
        this.dismissListener = dismissListener;
    }

    @Override
    public void run() {
        AssistantPermissions.checkAssistantAsync(context, dismissListener);
    }
}
