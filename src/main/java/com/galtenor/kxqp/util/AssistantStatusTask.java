package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Bundle;

/** UI-thread task: hands the assistant's status to AssistantPermissions (which may open a dialog). */
final class AssistantStatusTask implements Runnable {
    private final Bundle assistantInfo;
    private final Context context;
    private final AssistantPermissions.DismissListener dismissListener;

    AssistantStatusTask(Bundle assistantInfo, Context context, AssistantPermissions.DismissListener dismissListener) {
        this.assistantInfo = assistantInfo;
        this.context = context;
        this.dismissListener = dismissListener;
    }

    @Override
    public void run() {
        AssistantPermissions.onAssistantStatusResult(assistantInfo, context, dismissListener);
    }
}
