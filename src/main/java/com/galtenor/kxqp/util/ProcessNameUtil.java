/*
 * Returns the current process name and caches it in a static field. It tries
 * Application.getProcessName on API 28 and later, then ActivityThread.currentProcessName via
 * reflection, then the first line of /proc/<pid>/cmdline. A step that throws or yields an empty
 * name passes to the next one. The cache is only used when non-null, so if every step fails the
 * next call tries again.
 */
package com.galtenor.kxqp.util;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

public class ProcessNameUtil {
    private static String processName;

    public static String getProcessName() {
        if (processName != null) {
            return processName;
        }

        String processName;

        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                processName = Application.getProcessName();
            } catch (Exception exception) {
                processName = null;
            }
        } else {
            processName = null;
        }

        if (TextUtils.isEmpty(processName)) {
            processName = getProcessNameByReflection();

            if (TextUtils.isEmpty(processName)) {
                processName = getProcessNameFromProc();
            }
        }

        ProcessNameUtil.processName = processName;

        return processName;
    }

    private static String getProcessNameByReflection() {
        String processName = null;
        try {
            // Loaded without initialization, so the class's static initializers are not run by
            // this lookup.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread", false,
                    Application.class.getClassLoader());
            Method method = activityThreadClass.getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            // A static method, so it is invoked with a null receiver.
            Object result = method.invoke(null);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            new StringBuilder().append("getProcessName2 failed : ").append(e.getMessage());
        }

        return processName;
    }

    private static String getProcessNameFromProc() {
        String processName = null;
        try {
            // String.trim strips trailing NUL characters as well as whitespace. An empty file
            // makes readLine return null, which throws and results in null.
            File pidFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(pidFile));
            processName = reader.readLine().trim();
            reader.close();
        } catch (Throwable e) {
            new StringBuilder().append("getProcessName3 failed : ").append(e.getMessage());
        }

        return processName;
    }
}
