/*
 * Handles a click on the guide's explore button: it opens the first-start screen, records that the
 * guide has been shown, and closes the guide.
 */
package com.galtenor.kxqp.swipe;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

final class FirstStartClickListener implements View.OnClickListener {
    final NavActivity2 activity;

    FirstStartClickListener(NavActivity2 activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(this.activity.getPackageName(), "com.galtenor.kxqp.ui.FirstStartActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
        // commit writes synchronously, so the "nav" flag is stored before finish runs.
        // NavActivity2.onCreate checks this flag and skips its setup on later launches.
        this.activity.prefs.edit().putBoolean("nav", true).commit();

        activity.finish();
    }
}
