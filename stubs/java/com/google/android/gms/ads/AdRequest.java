// Stand-in for the Google Mobile Ads SDK (not served by any registry here): no ads.
package com.google.android.gms.ads;

public class AdRequest {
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
