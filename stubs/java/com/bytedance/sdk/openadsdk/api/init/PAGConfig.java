// Stand-in for the Pangle SDK (not served by any registry here): no ads.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private PAGConfig() {
    }

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
