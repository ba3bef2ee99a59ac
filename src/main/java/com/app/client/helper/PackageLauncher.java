package com.app.client.helper;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The packages turned on inside each clone user (e.g. Google Play services once its permissions are granted). */
public class PackageLauncher {
    private static final PackageLauncher INSTANCE = new PackageLauncher();
    private final Map<Integer, Set<String>> enabled = new HashMap<>();

    public static PackageLauncher getInstance() {
        return INSTANCE;
    }

    public synchronized void enablePackage(int userId, String packageName) {
        Set<String> packages = enabled.get(userId);
        if (packages == null) enabled.put(userId, packages = new HashSet<>());
        packages.add(packageName);
        Log.d("PackageLauncher", "enablePackage " + userId + " " + packageName);
    }
}
