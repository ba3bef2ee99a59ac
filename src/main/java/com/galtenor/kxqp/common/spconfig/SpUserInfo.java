/*
 * Keeps one static UserInfo shared by all callers and copies login-response values into it and
 * into the "user_info" shared-preferences group. saveLoginResponse calls b first, then writes the
 * expiry time, VIP type and status to the object and to preferences, calls p, and may then set a
 * login-status flag in both places.
 */
package com.galtenor.kxqp.common.spconfig;

import android.content.Context;

import com.galtenor.kxqp.bean.UserInfo;
import com.galtenor.kxqp.model.LoginResponse;

import prefs.SharedPrefsUtil;

public class SpUserInfo {
    /**
     * Static and shared by every caller; saveLoginResponse dereferences it right after b(context),
     * so it must be non-null by then or a NullPointerException is thrown.
     */
    private static UserInfo userInfo;

    public static void saveLoginResponse(Context context, LoginResponse loginResponse) {
        b(context);
        userInfo.setExpireTime(loginResponse.exTime);
        userInfo.setVipType(loginResponse.vipType);
        userInfo.setVipStatus(loginResponse.status);
        // Each value is stored twice, on the cached object and under a matching key in
        // "user_info", keeping both in step.
        SharedPrefsUtil.putLong(context, "user_info", "expire_time", loginResponse.exTime);
        SharedPrefsUtil.putInt(context, "user_info", "vip_type", loginResponse.vipType);
        SharedPrefsUtil.putInt(context, "user_info", "vip_status", loginResponse.status);
        p(context);
        // This check runs only after the new expiry, type and status are on the object; the flag
        // is only ever set to true here, never cleared.
        if(userInfo.shouldSetLoginStatus()) {
            userInfo.setZmLoginStatus(true);
            SharedPrefsUtil.putBoolean(context, "user_info", "zm_login_status", true);
        }
    }

    static native public void a(Context context, String value);

    /**
     * 获取用户信息
     *
     * @param context
     * @return
     */
    static native public UserInfo b(Context context);

    static native public int c(Context context);

    /**
     * 从 sp 中解析 user info
     *
     * @param context
     * @return
     */
    static native private UserInfo d(Context context);

    static native public boolean e(Context context);

    static native public boolean f(Context context);

    static native public void g(Context context);

    static native public boolean h(Context context, String key);

    static native public void i(Context context, String key, String value);

    static native public void j(Context context, int value);

    static native public void k(Context context, boolean value);

    static native public void l(Context context, int value);

    static native public void m(Context context, String key);

    static native public void o(Context context);

    static native public void p(Context context);
}
