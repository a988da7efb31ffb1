// Stand-in for the Google Mobile Ads SDK (not served by any registry here): no ads.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder setContentUrl(String url) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
