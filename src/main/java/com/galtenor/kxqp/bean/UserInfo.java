package com.galtenor.kxqp.bean;

/** The logged-in user's VIP state, as cached by SpUserInfo. */
public class UserInfo {
    private long expireTime;
    private int vipType;
    private int vipStatus;
    private boolean zmLoginStatus;

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public void setVipStatus(int vipStatus) {
        this.vipStatus = vipStatus;
    }

    /** True while the login status has not been set yet. */
    public boolean shouldSetLoginStatus() {
        return !zmLoginStatus;
    }

    public void setZmLoginStatus(boolean zmLoginStatus) {
        this.zmLoginStatus = zmLoginStatus;
    }
}
