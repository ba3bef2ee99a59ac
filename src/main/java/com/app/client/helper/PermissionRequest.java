package com.app.client.helper;

/**
 * What PRActivity asks for (the runtime permissions) and how: rationale dialog or not, retry on a
 * denial, enabling Google Play services in the clone's user once granted; and the callback told how
 * it ended.
 */
public class PermissionRequest {
    public interface Callback {
        void onNotRequired();

        void onGranted();

        void onDenied();

        void onCancelled();

        void onSkipped();
    }

    private final String[] permissions;
    private final Callback callback;
    private final boolean enableGms;
    private final boolean retryOnDenied;
    private final boolean skipRationale;
    private final int userId;

    private PermissionRequest(PermissionRequestBuilder b) {
        permissions = b.permissions;
        callback = b.callback;
        enableGms = b.enableGms;
        retryOnDenied = b.retryOnDenied;
        skipRationale = b.skipRationale;
        userId = b.userId;
    }

    /** False when there is no permission to ask for. */
    public boolean isRequestNeeded() {
        return permissions.length > 0;
    }

    public Callback getCallback() {
        return callback;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public boolean needEnableGms() {
        return enableGms;
    }

    public boolean shouldRetryOnDenied() {
        return retryOnDenied;
    }

    public boolean skipRationale() {
        return skipRationale;
    }

    public int getUserId() {
        return userId;
    }

    public static class PermissionRequestBuilder {
        private String[] permissions = new String[0];
        private Callback callback = new Callback() {
            public void onNotRequired() {}
            public void onGranted() {}
            public void onDenied() {}
            public void onCancelled() {}
            public void onSkipped() {}
        };
        private boolean enableGms;
        private boolean retryOnDenied;
        private boolean skipRationale;
        private int userId;

        public PermissionRequestBuilder permissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequestBuilder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public PermissionRequestBuilder enableGms(boolean enableGms) {
            this.enableGms = enableGms;
            return this;
        }

        public PermissionRequestBuilder retryOnDenied(boolean retryOnDenied) {
            this.retryOnDenied = retryOnDenied;
            return this;
        }

        public PermissionRequestBuilder skipRationale(boolean skipRationale) {
            this.skipRationale = skipRationale;
            return this;
        }

        public PermissionRequestBuilder userId(int userId) {
            this.userId = userId;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
