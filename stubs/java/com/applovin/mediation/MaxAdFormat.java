// Stand-in for the AppLovin MAX SDK (not served by any registry here): no ads.
package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat();

    private MaxAdFormat() {
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return new AppLovinSdkUtils.Size((int) (m.widthPixels / m.density), 50);
    }
}
