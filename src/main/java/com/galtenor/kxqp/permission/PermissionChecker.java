package com.galtenor.kxqp.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.app.client.helper.PermissionRequest;
import com.galtenor.kxqp.ui.PRActivity;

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

    /**
     * The notification permission (API 33+); below API 33 it does not exist and counts as granted.
     * Not yet held, it is asked for on the permission page, whose end is the answer.
     */
    public static void request(Context context, Function1<PermissionResult, Unit> callback) {
        boolean granted = Build.VERSION.SDK_INT < 33
                || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        if (granted) {
            callback.invoke(PermissionResult.GRANTED);
            return;
        }
        PermissionRequest request = new PermissionRequest.PermissionRequestBuilder()
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .callback(new PermissionRequest.Callback() {
                    public void onNotRequired() {
                        callback.invoke(PermissionResult.GRANTED);
                    }

                    public void onGranted() {
                        callback.invoke(PermissionResult.GRANTED);
                    }

                    public void onDenied() {
                        callback.invoke(PermissionResult.DENIED);
                    }

                    public void onCancelled() {
                        callback.invoke(PermissionResult.DENIED);
                    }

                    public void onSkipped() {
                        callback.invoke(PermissionResult.DENIED);
                    }
                })
                .build();
        context.startActivity(PRActivity.createIntent(context, request));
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
