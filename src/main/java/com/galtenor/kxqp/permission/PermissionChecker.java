package com.galtenor.kxqp.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Checks the permissions the app and its clones need before going on. */
public final class PermissionChecker {

    /** The answer to a permission request. */
    public enum PermissionResult {
        GRANTED, DENIED;

        public boolean isGranted() {
            return this == GRANTED;
        }

        public boolean isDenied() {
            return this == DENIED;
        }
    }

    private PermissionChecker() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The notification permission (API 33+); below API 33 it does not exist and counts as granted. */
    public static void request(Context context, Function1<PermissionResult, Unit> callback) {
        boolean granted = Build.VERSION.SDK_INT < 33
                || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        callback.invoke(granted ? PermissionResult.GRANTED : PermissionResult.DENIED);
    }

    /** Before a clone (pkg, uid) starts: the permissions it needs from the app, then one of the two goes on. */
    public static void checkPermissions(Context context, int uid, String pkg,
                                        Function0<Unit> onGranted, Function0<Unit> onDenied) {
        request(context, result -> {
            if (result.isGranted()) onGranted.invoke(); else onDenied.invoke();
            return Unit.INSTANCE;
        });
    }
}
