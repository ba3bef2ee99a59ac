// Stand-in for Play Core's in-app update (com.google.android.play:app-update, not served from Maven
// Central). The values the code compares and the stand-in answers.
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
