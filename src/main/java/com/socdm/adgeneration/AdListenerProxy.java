/*
 * Wraps a caller's listener and forwards each callback to it, while counting load failures in a
 * LimitCounter sized from that listener's limit. A failure increments the counter and a received
 * ad resets it. Once the counter reports exceeded, failures are reported as EXCEED_LIMIT. Native
 * mediated ads are collected and told they are ready when setReady runs, or at once if it already
 * has. With a null listener, no callback goes anywhere, but the counter still moves.
 */
package com.socdm.adgeneration;

import java.util.ArrayList;
import java.util.Iterator;

import mediation.AdNative;

import utils.LimitCounter;
import utils.LogUtils;

class AdListenerProxy extends AdListener2 {
    AdListener2 listener;
    LimitCounter limiter;
    /**
     * Every AdNative received while a listener is set, kept so setReady can notify all of them,
     * including ones already notified.
     */
    ArrayList nativeAds;
    /**
     * Stays true once setReady has run; nothing here sets it back to false.
     */
    boolean ready;

    @Override
    public void onClickAd() {
        if (listener != null) {
            listener.onClickAd();
            // onLeaveApplication always follows onClickAd, so listeners see both for each click.
            listener.onLeaveApplication();
            LogUtils.debug("listener.onClickAd()");
        }
    }

    @Override
    public void onFailedToReceiveAd(AdStatus.ErrorCode errorCode) {
        // Counted before the null check, so failures with no listener still use up the limit.
        limiter.increment();
        if (listener != null) {
            // The caller's own error code is replaced, so the listener only learns that the limit
            // was hit, not the underlying cause.
            if (limiter.isExceeded()) {
                errorCode = AdStatus.ErrorCode.EXCEED_LIMIT;
            }
            listener.onFailedToReceiveAd(errorCode);
            LogUtils.debug("listener.onFailedToReceiveAd(" + errorCode.toString() + ")");
        }
    }

    @Override
    public void onReceiveAd() {
        limiter.reset();
        if (listener != null) {
            listener.onReceiveAd();
            LogUtils.debug("listener.onReceiveAd()");
        }
    }

    @Override
    public void onReceiveMediatedAd(Object obj) {
        // Any successful receipt, mediated or not, starts the failure count over.
        limiter.reset();
        if (listener != null) {
            if (obj instanceof AdNative) {
                // Ads that arrive after setReady are notified immediately; earlier ones wait in
                // nativeAds.
                if (ready)
                {
                    ((AdNative) obj).notifyReady();
                }
                nativeAds.add((AdNative) obj);
            }

            listener.onReceiveMediatedAd(obj);
            LogUtils.debug("listener.onReceiveAd(mediationNativeAd)");
        }
    }

    public void runIfAllowed(Action action) {
        // Each attempt uses one slot of the limit before the check, and a null listener always
        // lets the action run, because there is nobody to report EXCEED_LIMIT to.
        limiter.increment();
        if (listener == null || !limiter.isExceeded()) {
            action.invoke();
            return;
        }
        // Over the limit, the action is skipped and the listener gets EXCEED_LIMIT instead.
        AdStatus.ErrorCode errorCode = AdStatus.ErrorCode.EXCEED_LIMIT;
        listener.onFailedToReceiveAd(errorCode);
        LogUtils.debug("listener.onFailedToReceiveAd(" + errorCode.toString() + ")");
    }

    public void setReady() {
        ready = true;
        Iterator it = nativeAds.iterator();
        while (it.hasNext()) {
            AdNative ad = (AdNative) it.next();
            ad.notifyReady();
        }
    }

    AdListenerProxy(AdListener2 listener) {
        int limit = 0;
        // A null listener gives the counter a limit of 0.
        if (listener != null) {
            limit = listener.getLimit();
        }
        this.listener = listener;
        this.limiter = new LimitCounter(limit);
        this.nativeAds = new ArrayList();
        this.ready = false;
    }

    public interface Action {
        void invoke();
    }
}
