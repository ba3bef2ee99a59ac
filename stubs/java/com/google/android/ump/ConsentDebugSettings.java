// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump), which no
// reachable registry serves. No consent form is ever required here: the consent information
// updates at once and ads may be requested.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public static class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
