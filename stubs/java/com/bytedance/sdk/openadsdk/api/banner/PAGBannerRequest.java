// Stand-in for the Pangle SDK (not served by any registry here): no ads.
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {
    public PAGBannerRequest(PAGBannerSize size) {
    }
}
