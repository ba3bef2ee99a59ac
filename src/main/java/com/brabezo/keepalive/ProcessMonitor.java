package com.brabezo.keepalive;

import android.content.Context;
import android.os.Process;

/** Records the keep-alive process (name and pid, prefs "srvtime") so the app can tell whether it still lives. */
public class ProcessMonitor {
    private static final ProcessMonitor INSTANCE = new ProcessMonitor();
    private Context context;

    public static ProcessMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** With [watch] the calling process is stored under [name]; without it the record is dropped. */
    public void setProcessName(String name, boolean watch) {
        if (context == null) return;
        context.getSharedPreferences("srvtime", Context.MODE_MULTI_PROCESS).edit()
                .putInt(name, watch ? Process.myPid() : 0).apply();
    }
}
