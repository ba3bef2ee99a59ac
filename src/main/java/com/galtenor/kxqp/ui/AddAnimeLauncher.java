/*
 * Runs when the add animation ends. It launches AddAnimeActivity in this app's package with the
 * checked package list and two flags, then closes the first-start screen. If
 * FirstStartActivity.fromHome is set it returns to home; otherwise it finishes the activity unless
 * it is already finishing.
 */
package com.galtenor.kxqp.ui;

import android.content.Intent;
import android.util.Log;
import android.view.animation.Animation;

final class AddAnimeLauncher implements Animation.AnimationListener {
    private final FirstStartHandler parentHandler;

    AddAnimeLauncher(FirstStartHandler parentHandler) {
        this.parentHandler = parentHandler;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        Intent intent = new Intent();
        // The target is named by string and restricted to this app's package with setPackage.
        intent.setClassName(parentHandler.activity.appContext, "com.galtenor.kxqp.swipe.AddAnimeActivity");
        intent.setPackage(parentHandler.activity.appContext.getPackageName());
        String pkgList = FirstStartActivity.buildCheckedPkgs(parentHandler.activity);
        intent.putExtra("pkgs", pkgList);
        intent.putExtra("choices", true);
        // choices is always true, and isAdone carries the activity's moreNeeded flag.
        intent.putExtra("isAdone", parentHandler.activity.moreNeeded);
        // The list is built a second time here only so it can be logged.
        String pkgList2 = FirstStartActivity.buildCheckedPkgs(parentHandler.activity);
        Log.v(FirstStartActivity.logTag, pkgList2);
        parentHandler.activity.appContext.startActivity(intent);
        if (!FirstStartActivity.fromHome) {
            if (parentHandler.activity == null || parentHandler.activity.isFinishing()) {
                return;
            }
            parentHandler.activity.finish();
            return;
        }
        parentHandler.activity.returnToHome();
    }
}
