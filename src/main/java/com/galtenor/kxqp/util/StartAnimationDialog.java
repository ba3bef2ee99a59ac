/*
 * Shows a full-screen, non-focusable launch dialog through one shared instance. The dialog holds a
 * ripple animation, the app icon, an ad area and a progress bar. Callers set the AppInfo with
 * withDialogInfo and then call showAnimationDialog. Showing the dialog starts the animator, and
 * the animator's end callback dismisses the dialog and drops the info. dismissDialog ends the
 * animator early, so teardown normally runs through that same callback. The SettingsStore flag
 * start_anim is set true after a successful show and false on dismissal, and the progress bar is
 * attached and completed to match.
 */
package com.galtenor.kxqp.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.app.home.grid.anim.RippleAnimator;
import com.galtenor.kxqp.top.R;

import ad.AdLoader;

import app.manage.AppInfo;

/**
 * @Description: 启动动画弹窗
 */
public class StartAnimationDialog {

    /**
     * The dialog and its info live until the current animator ends, or until dismissDialog clears
     * them when there is no animator. A show happens only when dialogInfo is non-null.
     */
    private Dialog dialog = null;
    private AppInfo dialogInfo;
    /**
     * Only callers set running, through setRunning. dismissDialog clears it, and this class never
     * sets it true.
     */
    private boolean running = false;
    /**
     * When true, the front icon stays hidden when the animation starts. Each dismissal resets it
     * to false.
     */
    private boolean autoDismiss;
    /**
     * Replaced on every show and never set back to null.
     */
    private RippleAnimator animator;

    private static StartAnimationDialog instance = null;

    /**
     * Lazily creates the one shared instance under a class lock.
     */
    public static StartAnimationDialog getInstance() {
        if (null == instance) {
            synchronized (StartAnimationDialog.class) {
                if (null == instance) {
                    instance = new StartAnimationDialog();
                }
            }
        }
        return instance;
    }

    private void onDialogShow(DialogInterface dialog) {
        // Runs from the dialog's show listener, so the animation starts only once the window is
        // displayed.
        animator.start();
    }

    /**
     * 关闭动画弹窗
     */
    public void dismissDialog() {
        new StringBuilder().append("disMissDialog: ").append(animator).append(", ").append(dialog);
        // With an animator, closing is left to its end callback. Without one, the dialog and info
        // are cleared here directly. After the first show the animator field is always set, so
        // later calls take the end() branch.
        running = false;
        autoDismiss = false;
        SettingsStore.setFlag("start_anim", false);
        ProgressDialogManager.getInstance().completeProgress();
        if (null != animator) {
            animator.end();
        } else {
            DialogUtil.dismissSafely(dialog);
            dialog = null;
            dialogInfo = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 设置参数
     */
    public StartAnimationDialog withDialogInfo(AppInfo appInfo) {
        // A null argument keeps the previous info instead of clearing it.
        if (appInfo != null) {
            dialogInfo = appInfo;
        }
        return this;
    }

    public StartAnimationDialog setRunning(boolean running) {
        this.running = running;
        return this;
    }

    public StartAnimationDialog setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * 展示弹窗动画
     */
    public void showAnimationDialog(Context context) {
        new StringBuilder().append("startAppAnimationDialog ").append(context).append(", ").append(dialog);
        if (null == context) {
            return;
        }

        // Any earlier dialog is dismissed before the info check, so a call without info still
        // closes it.
        DialogUtil.dismissSafely(dialog);
        if (null == dialogInfo) {
            return;
        }

        try {
            dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
            ViewGroup container = (ViewGroup) ResourceUtils.inflateLayout(context, R.layout.start_animation_for_dialog_with_progress);
            dialog.setContentView(container);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // These flags let touches reach the windows behind and keep the dialog from taking
                // focus. setCancelable(false) additionally blocks cancel requests.
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                window.setAttributes(params);
            }
            dialog.setCancelable(false);

            // 初始化动画视图
            ImageView ripperView = container.findViewById(R.id.rippleView);
            // Replaced on every show, so dismissDialog ends only the latest animator. The previous
            // one is ended here, and its end callback leaves the current dialog and info alone.
            RippleAnimator previousAnimator = animator;
            animator = new RippleAnimator(ripperView);
            final RippleAnimator currentAnimator = animator;
            if (null != previousAnimator) {
                previousAnimator.end();
            }
            ImageView gearIconIndicate = container.findViewById(R.id.gearView);
            ImageView appIcon = container.findViewById(R.id.iconView);
            ImageView iconFront = container.findViewById(R.id.icon_front);
            final ImageView finalIconFront = iconFront;
            IconLoader.loadItemIcon(context, dialogInfo, appIcon);
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animator != currentAnimator) {
                        return;
                    }
                    // 弹窗消失
                    DialogUtil.dismissSafely(dialog);
                    dialog = null;
                    dialogInfo = null;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // gearView must hold an AnimationDrawable for this cast. The gear and the app
                    // icon become visible only when the animation starts.
                    AnimationDrawable animationDrawable = (AnimationDrawable) gearIconIndicate.getDrawable();
                    if (animationDrawable != null) {
                        animationDrawable.start();
                    }
                    gearIconIndicate.setVisibility(View.VISIBLE);
                    appIcon.setVisibility(View.VISIBLE);
                    // The front icon is shown only if autoDismiss is false at the moment the
                    // animation starts.
                    if (!autoDismiss) {
                        finalIconFront.setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.setOnShowListener(dialog -> onDialogShow(dialog));

            // 初始化广告
            FrameLayout adBottom = container.findViewById(R.id.fl_ad_bottom);
            // The ad is requested into the bottom frame before the dialog is shown.
            AdLoader.INSTANCE.loadAd(context, 11, adBottom);
            DialogUtil.showSafely(dialog);
            // The progress bar is attached after showing. The start_anim flag turns true only if
            // every step up to here succeeded. An exception is printed, not rethrown, and leaves
            // the flag unchanged even if the dialog is already visible.
            ProgressDialogManager.getInstance().attachProgressBar(container.findViewById(R.id.as_progress));
            SettingsStore.setFlag("start_anim", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
