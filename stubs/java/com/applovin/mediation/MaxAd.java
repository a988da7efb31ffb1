// Stand-in for the AppLovin MAX SDK (not served by any registry here): no ads.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    AppLovinSdkUtils.Size getSize();
}
