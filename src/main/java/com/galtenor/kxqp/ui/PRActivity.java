package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.client.helper.PackageLauncher;
import com.app.client.helper.PermissionDialogHelper;
import com.app.client.helper.PermissionRequest;
import com.app.client.helper.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 常用权限管理页，负责请求权限，回调
 */
public class PRActivity extends Activity {
    private PermissionRequest request;
    private Context context;
    /**
     * Requests reach the activity through this static map, keyed by launch time, rather than
     * inside the intent. Two requests made in the same millisecond share a key, and the later one
     * replaces the earlier. An entry stays while its page lives, so a recreated page (rotation)
     * reads it again, and goes when the page finishes.
     */
    private static final Map<Long, PermissionRequest> pendingRequests = new HashMap<>();
    /** Set once a request was refused: a refusal the system no longer asks about leads to the settings page. */
    private boolean denied;
    /** The system is asking; a page recreated meanwhile (rotation) gets that answer instead of asking again. */
    private boolean asking;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        request = getRequest(getIntent());
        // When nothing needs requesting, the callback is told and the page closes without showing
        // a dialog.
        if (!request.isRequestNeeded()) {
            request.getCallback().onNotRequired();
            finish();
            return;
        }
        asking = savedInstanceState != null && savedInstanceState.getBoolean("asking");
        if (!asking) {
            requestPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("asking", asking);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            pendingRequests.remove(getIntent().getLongExtra("time_stamp", 0));
        }
    }

    public static Intent createIntent(Context context, @NonNull PermissionRequest request) {
        Intent intent = new Intent(context, PRActivity.class);
        long timeStamp = System.currentTimeMillis();
        intent.putExtra("time_stamp", timeStamp);
        // NEW_TASK allows starting this from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingRequests.put(timeStamp, request);
        return intent;
    }

    @NonNull
    public static PermissionRequest getRequest(Intent intent) {
        // A missing or finished entry gives the empty fallback request. A missing extra reads as key 0.
        PermissionRequest pendingRequest = pendingRequests.get(intent.getLongExtra("time_stamp", 0));
        return pendingRequest != null
                ? pendingRequest
                : new PermissionRequest.PermissionRequestBuilder().build();//用空request代替
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PRActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from settings returns no permission array, so the request's own permissions
        // are checked again.
        if (requestCode == 1001) {
            // 权限申请回调
            handlePermissionResult(request.getPermissions());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("PRActivity", "onRequestPermissionsResult " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        asking = false;
        if (requestCode == 1001) {
            // 权限申请回调
            handlePermissionResult(permissions);
        }
    }

    /**
     * 处理权限请求结果
     */
    private void handlePermissionResult(String[] permissions) {
        // Granted only when every requested permission is held. With retry on denial, this loops
        // back to requesting (or, once the system no longer asks, to the settings page) until the
        // user grants, cancels or skips.
        boolean granted = PermissionUtils.hasPermissions(context, permissions);
        if (granted) {
            if (request.needEnableGms()) {
                enableGooglePlayServices();
            }
            request.getCallback().onGranted();
            finish();
        } else {
            if (request.shouldRetryOnDenied()) {
                denied = true;
                requestPermissions();
            } else {
                request.getCallback().onDenied();
                finish();
            }
        }
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        boolean personalized = denied && PermissionUtils.isPermanentlyDenied(this, request.getPermissions());
        if (personalized) {
            PermissionDialogHelper.showSettingsDialog(this, request, new PermissionDialogHelper.PermissionDialogCallback() {
                @Override
                public void onConfirm() {
                    PermissionUtils.openSettings(PRActivity.this, 1001);
                }

                @Override
                public void onCancel() {
                    request.getCallback().onCancelled();
                    finish();
                }

                @Override
                public void onSkip() {
                    request.getCallback().onSkipped();
                    finish();
                }
            });
        } else if (request.skipRationale()) {
            asking = true;
            PermissionUtils.requestPermissions(this, request.getPermissions(), 1001);
        } else {
            PermissionDialogHelper.showRequestDialog(this, request, new PermissionDialogHelper.PermissionDialogCallback() {
                @Override
                public void onConfirm() {
                    asking = true;
                    PermissionUtils.requestPermissions(PRActivity.this, request.getPermissions(), 1001);
                }

                @Override
                public void onCancel() {
                    request.getCallback().onCancelled();
                    finish();
                }

                @Override
                public void onSkip() {
                    request.getCallback().onSkipped();
                    finish();
                }
            });
        }
    }

    /**
     * 开启游戏服务
     */
    private void enableGooglePlayServices() {
        // A failure here is only logged, and onGranted is still delivered afterwards.
        try {
            PackageLauncher.getInstance().enablePackage(request.getUserId(), "com.google.android.gms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
