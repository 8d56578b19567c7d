// Stand-in for the Google Mobile Ads SDK (not served here): only what AdsManager calls.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_PG = "PG";
    final String maxAdContentRating;

    RequestConfiguration(String rating) { maxAdContentRating = rating; }

    public static final class Builder {
        private String rating;

        public Builder setMaxAdContentRating(String r) { rating = r; return this; }
        public RequestConfiguration build() { return new RequestConfiguration(rating); }
    }
}
