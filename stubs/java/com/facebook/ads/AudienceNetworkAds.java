// Stand-in for the Meta Audience Network SDK (not served by any registry here): nothing to initialise, no ads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
