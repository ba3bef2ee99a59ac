/*
 * Shows one full-screen, non-cancelable progress dialog at a time and advances its bar by one step
 * per second until completion. A lazily created singleton owns the dialog, the bar and a
 * main-looper Handler; showProgress or attachProgressBar start a one-second tick that re-posts
 * itself until completeProgress removes it. completeProgress fills the bar, and 100 ms later the
 * dismiss message closes the dialog and clears both references. With the maximum of 120 set by
 * showProgress and ticks stopping at max − 1, a dialog left running holds at 119 until completed.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galtenor.kxqp.top.R;

import java.util.concurrent.TimeUnit;

public class ProgressDialogManager {

    private static ProgressDialogManager instance;
    private Dialog dialog;
    private ProgressBar progressBar;
    private final Handler handler;
    private final int tickWhat = 1;
    private final int dismissWhat = 2;

    private ProgressDialogManager() {
        // Messages are handled on the main thread whichever thread sends them; a tick re-posts
        // itself even when no bar is attached, and never takes the bar past max − 1.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                int msgWhat = msg.what;
                if (msgWhat == tickWhat) {
                    if (getProgressBar() != null) {
                        int max = getProgressBar().getMax();
                        int p = getProgressBar().getProgress();
                        if (p < (max - 1)) {
                            getProgressBar().setProgress(p + 1);
                        }
                    }
                    getHandler().sendEmptyMessageDelayed(tickWhat, TimeUnit.SECONDS.toMillis(1L));
                } else if (msgWhat == dismissWhat) {
                    // Clearing the references makes a later completeProgress a no-op until a new
                    // bar is set.
                    dismissDialog(dialog);
                    dialog = null;
                    progressBar = null;
                }
            }
        };
    }

    private Handler getHandler() {
        return handler;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Synchronized lazy creation yields a single instance per process.
     */
    public static synchronized ProgressDialogManager getInstance() {
        if (instance == null) {
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    /**
     * Does nothing when no bar is set; otherwise pending ticks and dismisses are cancelled so the
     * full bar stays visible for 100 ms before the dialog closes.
     */
    public void completeProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progressBar.getMax());
            handler.removeMessages(tickWhat);
            handler.removeMessages(dismissWhat);
            handler.sendEmptyMessageDelayed(dismissWhat, 100L);
        }
    }

    /**
     * Exceptions from dismissing, such as a window whose activity is gone, are printed and
     * swallowed.
     */
    public void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Exceptions from showing, such as a BadTokenException for a finished activity, are printed
     * and swallowed.
     */
    public void showDialog(Dialog dialog) {
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an Activity context builds a new dialog, dismissing any earlier one; with another
     * context the existing dialog, if any, is reshown and the tick still restarts.
     */
    public void showProgress(Context context, String tip) {
        if (context instanceof Activity) {
            dismissDialog(dialog);
            dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
            View progressView = ResourceUtils.inflateLayout(context, R.layout.add_progress);
            dialog.setContentView(progressView);


            progressBar = progressView.findViewById(R.id.as_progress);
            // The maximum is two minutes in seconds, 120, so one tick per second brings the bar to
            // 119 in about two minutes.
            progressBar.setMax((int) TimeUnit.MINUTES.toSeconds(2));
            progressBar.setProgress(0);

            dialog.setCancelable(false);
            if (!TextUtils.isEmpty(tip)) {
                TextView tvContent = progressView.findViewById(R.id.tv_content);
                tvContent.setText(tip);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.dialogFadeAnim);    //添加动画
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
            }
        }

        showDialog(dialog);
        // Removing pending ticks first keeps a single tick chain, so repeated calls do not speed
        // up the bar.
        handler.removeMessages(tickWhat);
        handler.sendEmptyMessageDelayed(tickWhat, TimeUnit.SECONDS.toMillis(1L));
    }

    /**
     * Drives a bar outside the dialog with the same tick and completion logic, using that bar's
     * own maximum.
     */
    public void attachProgressBar(ProgressBar bar) {
        progressBar = bar;
        handler.removeMessages(tickWhat);
        handler.sendEmptyMessageDelayed(tickWhat, TimeUnit.SECONDS.toMillis(1L));
    }

}
