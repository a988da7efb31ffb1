/*
 * Receives the outcome of the HTTP ad request started by LoadRequestTask. On success the body is
 * parsed into AdData, stored on the view and passed to handleAdData. On failure the stored data
 * and seen ad ids are cleared and the listener gets COMMUNICATION_ERROR.
 */
package com.socdm.adgeneration;

import core.AdData;

import utils.HttpCallback;
import utils.JsonUtils;
import utils.LogUtils;

import org.json.JSONObject;

class RequestResponseListener implements HttpCallback {

    final AdView2 adView;

    @Override
    public void onFailure(final Exception exception) {
        LogUtils.debug("HTTP request failed.");

        // Clearing the seen ids means the next request is sent without wo-sch-id.
        AdView2.getRequestBuilder(this.adView).clearAdIds();
        exception.printStackTrace();
        AdView2.setAdData(this.adView, null);
        AdView2.getListener(this.adView).onFailedToReceiveAd(AdStatus.ErrorCode.COMMUNICATION_ERROR);
    }

    @Override
    public void onSuccess(Object obj) {
        handleResponse((String)obj);
    }

    public void handleResponse(final String response)
    {
        LogUtils.debug("HTTP request succeeded.");

        try {
            JSONObject json = JsonUtils.parse(response);
            AdView2.setAdData(adView, new AdData(json));
            // Seen ids are dropped when the response has no ad id or the list is over adLimit, so
            // the next request starts a fresh list.
            if (AdView2.getRequestBuilder(adView).needsMoreAds(AdView2.getAdData(adView))) {
                AdView2.getRequestBuilder(adView).clearAdIds();
            }
            AdView2.handleAdData(adView);
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.warning("adView has already been released.");
        }
    }

    RequestResponseListener(AdView2 theAdView2)
    {
        this.adView = theAdView2;
    }
}
