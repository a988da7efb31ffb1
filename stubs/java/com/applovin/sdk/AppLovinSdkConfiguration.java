// Stand-in for the AppLovin MAX SDK (not served by any registry here): no ads.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
