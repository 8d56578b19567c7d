// Stand-in for the User Messaging Platform SDK (not served here): only what AdsManager calls.
package com.google.android.ump;

public final class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }
    public String getMessage() { return message; }
}
