// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump), which no
// reachable registry serves. No consent form is ever required here: the consent information
// updates at once and ads may be requested.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
