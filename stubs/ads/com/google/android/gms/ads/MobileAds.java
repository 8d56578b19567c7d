// Stand-in for the Google Mobile Ads SDK (not served here): only what AdsManager calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    /** No ads are served here, so the content rating has nothing to limit. */
    public static void setRequestConfiguration(RequestConfiguration c) {}

    /** Nothing to start here: reports completion once, on the caller's thread. */
    public static void initialize(Context context, OnInitializationCompleteListener l) {
        l.onInitializationComplete(new com.google.android.gms.ads.initialization.InitializationStatus() {});
    }
}
