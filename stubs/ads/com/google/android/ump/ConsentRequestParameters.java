// Stand-in for the User Messaging Platform SDK (not served here): only what AdsManager calls.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
