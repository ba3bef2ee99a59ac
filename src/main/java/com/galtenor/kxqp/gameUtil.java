package com.galtenor.kxqp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** Game utility singleton, reached by name (ShareExcute): the network check. */
public class gameUtil {
    private static final gameUtil INSTANCE = new gameUtil();

    public static gameUtil getIntance() {
        return INSTANCE;
    }

    /** True when the active network reaches the internet. */
    public Boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
