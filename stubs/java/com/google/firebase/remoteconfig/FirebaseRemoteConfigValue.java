// Stand-in for Firebase Remote Config (not served by any registry here): one config value.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
