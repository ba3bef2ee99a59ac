/*
 * Runs the message-driven steps of the first-start flow for FirstStartActivity, using codes 0 to 9
 * except 3. The steps start the background services, leave the screen through the add animation or
 * directly, upload the chosen package list and poll once a second for usage access. The click
 * listeners share state with the activity and post codes 1, 2, 5, 7 and 8 to its msgHandler. Code
 * 5 re-posts itself until access is granted, and code 7 with arg1 1 schedules its own code 7 with
 * arg1 0.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.galtenor.kxqp.swipe.resource.ResourceHelper;

final class FirstStartHandler extends Handler {

    /**
     * Package-visible so AddAnimeLauncher can reach the activity when the animation ends.
     */
    final FirstStartActivity activity;

    FirstStartHandler(FirstStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0: {
                // SmtServService always starts. SwipeServicer starts only with startMode on and
                // defaultSetting -1, marked as home and not shown.
                Intent intent = new Intent("com.galtenor.kxqp.action.init");
                intent.setComponent(new ComponentName(activity.appContext.getPackageName(),
                        "com.galtenor.kxqp.SmtServService"));
                activity.appContext.startService(intent);
                if (activity.startMode != 0 && FirstStartActivity.defaultSetting == -1) {
                    Intent swipeIntent = new Intent("com.galtenor.kxqp.action.swpmain");
                    swipeIntent.setComponent(new ComponentName(activity.appContext.getPackageName(),
                            "com.galtenor.kxqp.swipe.SwipeServicer"));
                    swipeIntent.putExtra("isHome", true);
                    swipeIntent.putExtra("show", false);
                    swipeIntent.setPackage(activity.appContext.getPackageName());
                    activity.appContext.startService(swipeIntent);
                }
                // onServiceStarted runs after the service requests on both branches.
                activity.onServiceStarted();
                return;
            }
            case 1:
                // The guide_viewed flag in the "hello" preferences file decides whether the exit
                // runs at all. The mode is 0 below Honeycomb and 4 from Honeycomb on.
                int sharePref = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : 4;
                // The exit is skipped when the guide was already viewed or when an exit animation
                // is already loaded into activity.animation, so it cannot start twice.
                if (!activity.getSharedPreferences("hello", sharePref).getBoolean("guide_viewed", false)
                        && activity.animation == null) {
                    if (activity.startMode != 0 && FirstStartActivity.defaultSetting == -1) {
                        // Code 9 closes the screen after 320 ms, separately from the animation's
                        // end listener, which starts AddAnimeActivity.
                        activity.msgHandler.sendEmptyMessageDelayed(9, 320L);
                        activity.animation = ResourceHelper.loadAnimation(activity.appContext, "addanim_out");
                        activity.findViewById(android.R.id.content).startAnimation(activity.animation);
                        activity.animation.setAnimationListener(new AddAnimeLauncher(this));
                        return;
                    }
                    // Without the swipe-home setup, the swipe service starts directly and the
                    // screen closes the same way code 9 closes it.
                    activity.startSwipeService();
                    if (!FirstStartActivity.fromHome) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                        return;
                    }
                    activity.returnToHome();
                }
                return;
            case 2:
                // The listeners post code 2 when opening the usage-access settings fails.
                activity.checkCacheConfig();
                return;
            case 4:
                // Skipped when pkgBuilder is null or empty.
                if (activity.pkgBuilder != null && !"".equals(activity.pkgBuilder.toString())
                        && activity.pkgBuilder.length() > 0) {
                    Intent intent = new Intent("com.galtenor.kxqp.action.upload");
                    intent.setComponent(new ComponentName(activity.appContext.getPackageName(),
                            "com.galtenor.kxqp.SmtServService"));
                    Log.d(FirstStartActivity.logTag, "upload: " + activity.pkgBuilder.toString());
                    intent.putExtra("comApkNames", activity.pkgBuilder.toString());
                    intent.putExtra("defBannerStyle", FirstStartActivity.defaultSetting);
                    activity.appContext.startService(intent);
                }
                return;
            case 5: {
                // An arg1 of 1 asks for the checked apps to be submitted once access is granted
                // outside the permission flow. The retry copies arg1 so this request carries
                // through every poll.
                int arg1 = message.arg1;
                // Poll until the permission is granted
                if (!FirstStartActivity.usageGranted) {
                    // A non-null foreground package is taken as proof that usage access works and
                    // is recorded in the shared usageGranted flag.
                    if (FirstStartActivity.getForegroundPackage(activity.appContext) != null) {
                        FirstStartActivity.setUsageGranted();
                    }
                    if (!FirstStartActivity.usageGranted) {
                        // Pending code 5 messages are removed before the re-post, so only one poll
                        // stays queued, one second apart, even if a listener posted another.
                        activity.msgHandler.removeMessages(5);
                        Message retryMsg = activity.msgHandler.obtainMessage(5);
                        retryMsg.arg1 = arg1;
                        activity.msgHandler.sendMessageDelayed(retryMsg, 1000L);
                    }
                }
                // Outside the permission flow, a grant leads to submission only when arg1 is 1 and
                // the activity is not stopped. Listener posts leave arg1 at 0.
                if (!FirstStartActivity.permissionFlow) {
                    if (FirstStartActivity.usageGranted && arg1 == 1 && !activity.stopped) {
                        FirstStartActivity.clearPendingResult(activity);
                        activity.submitCheckedApps();
                    }
                    return;
                }
                // Inside the permission flow, a grant dismisses whichever dialogs are still
                // showing. Closing the permission-setting dialog also posts code 8 with arg1 1 to
                // show the stand dialog.
                if (FirstStartActivity.usageGranted && !activity.stopped) {
                    if (activity.permSettingDialog != null && activity.permSettingDialog.isShowing()
                            && !activity.isFinishing()) {
                        activity.permSettingDialog.dismiss();
                        FirstStartActivity.clearPermSettingDialog(activity);
                        activity.msgHandler.removeMessages(8);
                        Message floatMsg = activity.msgHandler.obtainMessage(8);
                        floatMsg.arg1 = 1;
                        activity.msgHandler.sendMessage(floatMsg);
                    }
                    if (activity.tipDialog != null && activity.tipDialog.isShowing()
                            && !activity.isFinishing()) {
                        activity.tipDialog.dismiss();
                        FirstStartActivity.clearTipDialog(activity);
                    }
                }
                return;
            }
            case 6:
                // Code 6 submits whenever the activity is not stopped, without checking for
                // access.
                if (!activity.stopped) {
                    FirstStartActivity.clearPendingResult(activity);
                    activity.submitCheckedApps();
                }
                return;
            case 7:
                // An arg1 of 1 shows the usage note and schedules code 7 with arg1 0 after 3500
                // ms. Any other arg1 removes the usage views.
                if (message.arg1 == 1) {
                    FirstStartActivity.prepareUsageNoteView(activity);
                    FirstStartActivity.showUsageNoteView(activity);
                    Message hideMsg = activity.msgHandler.obtainMessage(7);
                    hideMsg.arg1 = 0;
                    activity.msgHandler.sendMessageDelayed(hideMsg, 3500L);
                    return;
                }
                activity.removeUsageViews();
                return;
            case 8:
                if (message.arg1 == 1) {
                    // The stand dialog text formats float_window_permission_grant with app_name,
                    // and all strings are looked up by name. An arg1 other than 1 does nothing.
                    String packageName = activity.appContext.getPackageName();
                    int floatwin = activity.appContext.getResources()
                            .getIdentifier("float_window_permission_grant", "string", packageName);
                    int appNameId = activity.appContext.getResources().getIdentifier("app_name", "string", packageName);
                    String tips = String.format(activity.appContext.getResources().getString(floatwin),
                            activity.appContext.getResources().getString(appNameId));
                    int exitId = activity.appContext.getResources().getIdentifier("exit_now", "string", packageName);
                    String btnText = activity.appContext.getResources().getString(exitId);
                    activity.showStandDialog(tips, btnText);
                }
                return;
            case 9:
                // Returns to home when fromHome is set; otherwise finishes the activity unless it
                // is already finishing.
                if (!FirstStartActivity.fromHome) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                    return;
                }
                activity.returnToHome();
                return;
            default:
                return;
        }
    }
}
