// Stand-in for the Google Mobile Ads SDK (not served by any registry here): no ads.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {
    }
}
