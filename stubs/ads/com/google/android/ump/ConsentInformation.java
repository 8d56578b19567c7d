// Stand-in for the User Messaging Platform SDK (not served here): only what AdsManager calls.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Consent is known once an update has run; the privacy options entry is always required. */
public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    private volatile boolean updated;

    ConsentInformation() {}

    public boolean canRequestAds() { return updated; }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
            OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener failed) {
        updated = true;
        new Handler(Looper.getMainLooper()).post(ok::onConsentInfoUpdateSuccess);
    }
}
