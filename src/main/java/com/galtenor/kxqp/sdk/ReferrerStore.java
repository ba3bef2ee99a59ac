package com.galtenor.kxqp.sdk;

import android.content.Context;

/** Whether the install referrer was handed to the analytics tracker ("install_prefs"). */
public final class ReferrerStore {
    private ReferrerStore() {
    }

    public static void setStored(Context context, boolean stored) {
        context.getSharedPreferences("install_prefs", Context.MODE_PRIVATE).edit().putBoolean("referrer_info_store_flag", stored).apply();
    }
}
