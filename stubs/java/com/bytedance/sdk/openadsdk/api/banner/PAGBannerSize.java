// Stand-in for the Pangle SDK (not served by any registry here): no ads.
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerSize {
    public static final PAGBannerSize BANNER_W_320_H_50 = new PAGBannerSize(320, 50);

    public PAGBannerSize(int width, int height) {
    }
}
