// Stand-in for the User Messaging Platform SDK (not served here): only what AdsManager calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation INFO = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) { return INFO; }

    /** The form closes at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity a, ConsentForm.OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }

    /** The privacy options form closes at once, with no error. */
    public static void showPrivacyOptionsForm(Activity a, ConsentForm.OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }
}
