/*
 * Runs one ad load for an AdView2. It goes ahead only when Google Play services are available or a
 * mediation type is set. It resets the view's state, timers and views, prepares the request, and
 * then either fetches from the server or shows the next entry of ad data already held. Failures to
 * start only log a warning and make no listener callback.
 */
package com.socdm.adgeneration;

import core.AdData;
import core.UrlHelper;

import utils.AdvertisingIdUtils;
import utils.HttpRequest;
import utils.LogUtils;
import utils.TaskExecutor;

class LoadRequestTask implements Runnable {

    final AdView2 adView;

    @Override
    public void run() {
        if (AdvertisingIdUtils.isGooglePlayServicesAvailable() || AdView2.getMediationType(this.adView) != AdStatus.MediationType.NONE) {
            this.adView.resetState();
            AdView2.clearTimers(this.adView);

            AdView2.clearViews(this.adView);

            AdView2.prepareRequest(this.adView);
            LogUtils.debug("Start loadRequest.");
            // Without a location id, nothing is requested and the listener is not told.
            if ((AdView2.getRequestBuilder(adView).getLocationId() != null) && (AdView2.getRequestBuilder(adView).getLocationId().length() != 0)) {
                AdData adData = AdView2.getAdData(adView);
                // A network request is made when there is no ad data or the current data is
                // consumed; RequestResponseListener handles the reply.
                if ((adData == null) || (adData.consumed)) {
                    adView.currentRequest = new HttpRequest(UrlHelper.newBuilder("https://ads.example/adsv/v1").append(AdView2.getRequestBuilder(adView).buildQueryString()).toString(), new RequestResponseListener(adView));
                    TaskExecutor.execute(adView.currentRequest, new String[0]);

                } else {
                    // Unconsumed data with a further entry is shown without a network call, after
                    // state, timers and views are reset again.
                    if (AdView2.getAdData(adView).hasNext()) {
                        adView.resetState();
                        AdView2.clearTimers(adView);
                        AdView2.clearViews(adView);
                        AdView2.handleAdData(adView);
                    } else {
                        // Unconsumed data with no further entry ends the load: params are cleared
                        // and the listener gets NO_AD.
                        AdView2.getRequestBuilder(adView).clearParams();
                        AdView2.getListener(adView).onFailedToReceiveAd(AdStatus.ErrorCode.NO_AD);
                    }
                }
            } else {
                LogUtils.warning("locationid isn't set.");
            }
        } else {
            LogUtils.warning("Please get the Google Play services SDK to show ads");
        }
    }

    LoadRequestTask(AdView2 theAdView) {
        this.adView = theAdView;
    }
}
