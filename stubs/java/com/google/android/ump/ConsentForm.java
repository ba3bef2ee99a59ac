// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump), which no
// reachable registry serves. No consent form is ever required here: the consent information
// updates at once and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
