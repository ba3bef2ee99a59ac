/*
 * Dispatches a share request by platform key. "ad_about" returns at once; other keys first ask the
 * reflectively loaded game utility singleton whether the network is up, and on no connection show
 * a toast and return that message. "googleplus" and "facebook" then start a share activity
 * carrying the key. The constructor must run first, since it sets the shared Reflecting class
 * loader and resolves the utility class.
 */
package com.galtenor.kxqp.share.exec;

import android.content.Context;
import android.content.Intent;

import com.resource.base.R;
import app.manage.ToastUtil;

public class ShareExcute {
    private Context context;
    private Class gameUtilClass;

    public ShareExcute(Context context) {
        // Only the first instance sets the shared loader; later instances reuse it.
        if (Reflecting.mClassLoader == null){
            Reflecting.mClassLoader = context.getApplicationContext().getClassLoader();
        }
        this.context = context;
        gameUtilClass = Reflecting.getClass("com.galtenor.kxqp.gameUtil");
    }

    public String execushare(String path) {
        String result = "您没有该平台";

        if ("ad_about".equalsIgnoreCase(path)) {
            return "ad_about";
        }

        // network state is checked through the game utility singleton, looked up by reflection
        Object object = Reflecting.invokeMethod("getIntance",gameUtilClass);
        // The result is unboxed, so a null from the reflective call throws NullPointerException.
        boolean intent = (Boolean) Reflecting.invokeMethod(Context.class,context,"isNetworkConnected",object);
        if (!intent) {
            String string = context.getString(R.string.no_internet);
            ToastUtil.showToast(context, R.string.no_internet);
            return string;
        }
        if ("googleplus".equalsIgnoreCase(path)) {
            result = "googleplus分享";
            startShareActivity(path);
        } else if ("facebook".equalsIgnoreCase(path)) {
            result = "facebook分享";
            startShareActivity(path);
        }
        // Any other key returns the default string without starting an activity.
        return result;
    }

    private void startShareActivity(String path){
        Intent intent = new Intent(context, Reflecting.getClass("com.brabezo.u4t.kjk74kl27hrdu"));
        intent.putExtra("gpath", path);
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP finishes activities
        // above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }
}
