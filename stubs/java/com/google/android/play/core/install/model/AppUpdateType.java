// Stand-in for Play Core's in-app update (com.google.android.play:app-update, not served from Maven
// Central). Called members only.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
