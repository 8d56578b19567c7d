// Stand-in for the User Messaging Platform SDK (not served here): only what AdsManager calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
