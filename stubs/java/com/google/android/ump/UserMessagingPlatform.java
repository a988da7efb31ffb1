// Stand-in for the User Messaging Platform SDK (not served by any registry here): consent is not required, no form.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent is always NOT_REQUIRED, no form is available and loading one always fails, while the
 * real User Messaging Platform SDK asks Google's servers and can supply a form.
 */
public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation() {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public int getConsentStatus() {
            return ConsentInformation.ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(new FormError()));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
