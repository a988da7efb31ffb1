// Stand-in for the Google Mobile Ads SDK (not served by any registry here): no ads.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain, cause);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "LoadAdError " + getCode() + " " + getMessage() + " (" + getDomain() + ")";
    }
}
