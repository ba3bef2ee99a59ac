/*
 * Builds a styled Dialog from a fluent Params holder. Callers chain setters, then build() passes
 * the holder to createDialog. createDialog inflates dialog_custom_ly, fills in the title, a
 * content area, an optional checkbox and two text buttons, and wires the callbacks stored in
 * Params. It returns null instead of a dialog whenever it cannot build one, so callers must check
 * the result before showing it.
 */
package com.brabezo.home.grid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.util.ResourceUtils;

public class CustomDialogFactory {

    /**
     * Each field starts with a default: empty texts, the left button shown, no checkbox and no
     * callbacks. titleCentered and customView have no setter here.
     */
    public static class Params {

        CharSequence title = "";
        boolean titleCentered = true;
        boolean contentLeftAligned = false;
        CharSequence content = "";
        boolean hideLeftButton = false;
        String leftText = "";
        String rightText = "";
        ButtonCallback buttonCallback = null;

        boolean showCheckbox = false;
        CheckCallback checkCallback = null;

        String checkText = "";

        CancelCallback cancelCallback = null;

        DialogInterface.OnDismissListener onDismissListener;

        View customView = null;

        public Dialog build(Context context) {
            return createDialog(context, Params.this);
        }

        public Params setButtonCallback(ButtonCallback buttonCallback) {
            this.buttonCallback = buttonCallback;
            return this;
        }

        public Params setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public Params setCheckText(String checkText) {
            this.checkText = checkText;
            return this;
        }

        public Params setCheckCallback(CheckCallback checkCallback) {
            this.checkCallback = checkCallback;
            return this;
        }

        public Params setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Params setContentLeftAligned(boolean contentLeftAligned) {
            this.contentLeftAligned = contentLeftAligned;
            return this;
        }

        public Params setHideLeftButton(boolean hideLeftButton) {
            this.hideLeftButton = hideLeftButton;
            return this;
        }

        public Params setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        public Params setShowCheckbox(boolean showCheckbox) {
            this.showCheckbox = showCheckbox;
            return this;
        }

        public Params setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Params setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public Params setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
    }

    public interface CancelCallback{
        void onCanceled();
    }

    /**
     * The left button calls onPositive and the right button calls onNegative, whatever their
     * labels say.
     */
    public interface ButtonCallback {

        void onPositive(Dialog dialog);
        void onNegative(Dialog dialog);
    }

    public interface CheckCallback {

        void onChecked(boolean checked);
    }

    /**
     * Preconditions: context must be an Activity, because it is cast to one to check
     * isFinishing(). Either content or customView must be non-empty. buttonCallback is called on
     * each button click, so it must be set whenever a button is visible.
     */
    public static Dialog createDialog(Context context, Params params) {
        if (context == null) {
            return null;
        }

        if (TextUtils.isEmpty(params.content) && null == params.customView) {
            return null;
        }

        View dialogLayout = ResourceUtils.inflateLayout(context, R.layout.dialog_custom_ly);
        if (dialogLayout == null) {
            return null;
        }

        Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);

        // A finishing Activity cannot host a new window, so no dialog is returned.
        if (((Activity)context).isFinishing()){
            return null;
        }

        dialog.setContentView(dialogLayout);

        // The checkbox row is shown only when requested and present in the layout; otherwise it is
        // hidden if present. checkText replaces the default label only when non-empty.
        // checkCallback is read at each change, not when the dialog is built.
        if (params.showCheckbox && (dialogLayout.findViewById(R.id.ll_checkbox) != null)) {
            dialogLayout.findViewById(R.id.ll_checkbox).setVisibility(View.VISIBLE);
            CheckBox cb = dialogLayout.findViewById(R.id.cb_noToast);
            if (!TextUtils.isEmpty(params.checkText)){
                cb.setText(params.checkText);
            }
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (params.checkCallback != null) {
                    params.checkCallback.onChecked(isChecked);
                }
            });
        }else{
            if (dialogLayout.findViewById(R.id.ll_checkbox) != null){
                dialogLayout.findViewById(R.id.ll_checkbox).setVisibility(View.GONE);
            }
        }
        // Without a cancelCallback the dialog keeps the Dialog defaults for back-press and outside
        // touch; the helpers in this package turn off outside-touch cancel themselves after
        // building.
        if (params.cancelCallback != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            //仅监听关闭信号
            dialog.setOnCancelListener(di -> {
                params.cancelCallback.onCanceled();
            });
        }

        Window window = dialog.getWindow();
        // Gives a full-width, content-height window centred on screen, with the background colour
        // from dialog_bg_color.
        window.setBackgroundDrawable(new ColorDrawable(ResourceUtils.getColorValue(context, R.color.dialog_bg_color)));

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);


        TextView title = dialogLayout.findViewById(R.id.tv_title);
        // An empty title leaves the layout's own tv_title text in place.
        if (!TextUtils.isEmpty(params.title)) {
            title.setText(params.title);
        }
        // Adds CENTER_HORIZONTAL to the title's layout params, so tv_title must sit inside a
        // RelativeLayout or the cast fails.
        if (params.titleCentered) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) title.getLayoutParams();
            layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            title.setLayoutParams(layoutParams1);
        }

        FrameLayout fl = dialogLayout.findViewById(R.id.fl_content);
        if (fl != null) {
            // customView takes priority over content text. Either way the container is emptied
            // first, so only one child remains.
            if (params.customView != null) {
                //自定义弹窗容器，添加或刷新页面
                if (fl.getChildCount() > 0) {
                    fl.removeAllViews();
                }
                fl.addView(params.customView);
            } else if (!TextUtils.isEmpty(params.content)) {
                // Plain content becomes a 16sp TextView with 15px of extra line spacing, wrapped
                // in a centred RelativeLayout. contentLeftAligned switches the text gravity from
                // centre to left.
                TextView tvContent = new TextView(context);
                tvContent.setText(params.content);
                tvContent.setTextColor(ResourceUtils.getColorValue(context, R.color.dialog_content_color));
                tvContent.setTextSize(16);
                tvContent.setLineSpacing(15f, 1f); //第一个行间距，第二个参数为行高因子
                if (params.contentLeftAligned) {
                    tvContent.setGravity(Gravity.LEFT); //居左
                } else {
                    tvContent.setGravity(Gravity.CENTER); //居中
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height.
                tvContent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
                //居中
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout rlLayout = new RelativeLayout(context);
                rlLayout.setLayoutParams(lp);
                rlLayout.addView(tvContent);
                if (fl.getChildCount() > 0) {
                    fl.removeAllViews();
                }
                fl.addView(rlLayout);
            }
        }

        // Only the visibility depends on hideLeftButton; the click listener is attached either
        // way.
        TextView left = dialogLayout.findViewById(R.id.tv_left);
        if (params.hideLeftButton) {
            left.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(params.leftText)) {
            left.setText(params.leftText);
        }
        left.setOnClickListener((v) -> {
            params.buttonCallback.onPositive(dialog);
        });


        TextView right = dialogLayout.findViewById(R.id.tv_right);
        if (!TextUtils.isEmpty(params.rightText)) {
            right.setText(params.rightText);
        }
        if (right != null) {
            right.setOnClickListener((v) -> {
                params.buttonCallback.onNegative(dialog);
            });
        }

        // Callers that need the built dialog inside their listener can instead set it on the
        // returned dialog, as showInstallDialog does.
        if (params.onDismissListener != null) {
            dialog.setOnDismissListener(params.onDismissListener);
        }

        return dialog;
    }
}
