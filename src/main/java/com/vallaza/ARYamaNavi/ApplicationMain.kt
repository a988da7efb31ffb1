/*
 * Shows an app open ad when the process returns to the foreground and sets up a banner controller
 * for the current activity. onCreate registers the class for activity callbacks and process
 * lifecycle events, starts both ad SDKs and creates the AppOpenAdManager. On the first return to
 * the foreground the ad settings are read from RemoteConfig. From then on, a random countdown in
 * adCounter decides which returns actually show an ad. Configuration changes go to the banner
 * controller and, after the next layout pass, trigger a banner load.
 */
package com.vallaza.ARYamaNavi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus

import java.util.Date

class ApplicationMain :
    Application(),
    Application.ActivityLifecycleCallbacks,
    LifecycleObserver {
    /**
     * Activity most recently started while no app open ad was showing; used by the foreground
     * handler and by onConfigurationChanged.
     */
    private var currentActivity: Activity? = null
    private lateinit var appOpenAdManager: AppOpenAdManager
    private var adBannerManager: BannerAdController? = null

    private var remoteConfigLoaded = false
    /**
     * adType, adRatio and adInterval keep these defaults until the first foreground reads them
     * from RemoteConfig.
     */
    private var adType = 2
    private var adRatio = 0
    private var adInterval = -1
    /**
     * Countdown of foreground returns before the next app open ad; showAd decrements it and
     * reseeds it once it drops below zero.
     */
    private var adCounter = 0

    /**
     * Yields adInterval plus a random integer from 0 to adRatio-1; e.g. adRatio 3 and adInterval 2
     * give 2, 3 or 4.
     */
    private var randomIndexSupplier: () -> Int = {
        (Math.random() * adRatio).toInt() + adInterval
    }

    /**
     * Handed to MobileAds only after its initialization completes, in onMobileAdsInitialized.
     */
    private val requestConfiguration: RequestConfiguration = MobileAds.getRequestConfiguration()
        .toBuilder()
        .setTestDeviceIds(
            listOf(
                "282260CA7C15AAAAD9BF0409BAEB51AD",
                "5FD3EAEC34624E93C59B7323800621EC",
                "9AFA9ED57F1447D9EB590A1827CAFFE2",
                "117A0A484CAFA32281284913186E6FBC",
                "6A5BA381F264291435342BAA983B1E43",
                "CE6E2F08A52E1BCF1E54FA9864B60EA9",
                "B3EEABB8EE11C2BE770B684D95219ECB",
            )
        )
        .build()

    override fun onCreate() {
        super.onCreate()

        this.registerActivityLifecycleCallbacks(this)
        AudienceNetworkAds.initialize(this)
        MobileAds.initialize(this) { status -> onMobileAdsInitialized(status) }
        val processLifecycleOwner = ProcessLifecycleOwner.get()
        // Process-level ON_START and ON_STOP reach onMoveToForeground and onMoveToBackground once
        // for the whole app, not per activity.
        processLifecycleOwner.lifecycle.addObserver(this)
        appOpenAdManager = AppOpenAdManager()
    }

    private fun onMobileAdsInitialized(status: InitializationStatus) {
        MobileAds.setRequestConfiguration(requestConfiguration)
    }

    private inner class AppOpenAdManager {
        private var loadedAd: AppOpenAd? = null
        private var isLoading = false
        private var showing = false
        private var adOrientation = Configuration.ORIENTATION_PORTRAIT
        private var loadTime: Long = 0

         fun isShowing(): Boolean {
            return showing
        }
        fun setShowing(_showing: Boolean) {
            showing = _showing
        }

        private val orientation: Int
            get() {
                return if (
                    this@ApplicationMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ) {
                    Configuration.ORIENTATION_LANDSCAPE
                } else Configuration.ORIENTATION_PORTRAIT
            }

        private fun isAdAvailable(): Boolean {
            // A loaded ad counts as usable only for four hours after loading finished.
            return loadedAd != null && isLoadedWithin(4)
        }

        /** Utility function to check load time. */
        private fun isLoadedWithin(numHours: Long): Boolean {
            val dateDifference: Long = Date().time - loadTime
            val numMilliSecondsPerHour: Long = 3600000
            // e.g. numHours 4 gives a limit of 14,400,000 ms.
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        fun loadAd(context: Context) {
            // Loading proceeds only when adType is 0 or below; with the default of 2 nothing is
            // requested.
            if (1 <= adType) { return }

            // Do not load ad if there is an unused ad or one is already loading.
            if (adOrientation == orientation
                && (isLoading || isAdAvailable())
            ) {
                return
            }
            // Also reached when the held ad was loaded for the other orientation, so a replacement
            // is requested for the current one.
            adOrientation = orientation

            // Set before the asynchronous load so repeated calls return early until a callback
            // clears it.
            isLoading = true
            val request = AdRequest.Builder().build()
            AppOpenAd.load(context, AdUnitIds.appOpenAdUnitId(), request, adOrientation, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    loadedAd = ad
                    isLoading = false
                    loadTime = Date().time
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoading = false
                }
            })
        }

        fun showAd(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener): Boolean {
            DebugLog.logWarning("show open ad")
            // With adRatio 0 or below, the counter is left untouched and nothing is shown.
            if (adRatio <= 0) return false
            // Every later call decrements, even one that then returns early; a seed of 3 reaches
            // -1 on the fourth call, and the ad shows then or at the next call that finds one
            // available.
            --adCounter
            if (showing) {
                return false
            }
            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable() || adOrientation != orientation) {
                // The listener still runs here, so callers are never left waiting on an ad that
                // cannot be shown.
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
                return false
            }
            if (adCounter < 0){
                adCounter = randomIndexSupplier.invoke()
                // The banner container is hidden during the full-screen ad and shown again by
                // either callback below.
                val ad = activity.findViewById<FrameLayout>(R.id.adViewContainer)
                loadedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        loadedAd = null
                        setShowing(false)
                        onShowAdCompleteListener.onShowAdComplete()
                        loadAd(activity)
                        if (ad != null) ad.visibility = View.VISIBLE
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // A failed show is handled like a dismissal: the ad is dropped and a
                        // replacement requested.
                        loadedAd = null
                        setShowing(false)
                        onShowAdCompleteListener.onShowAdComplete()
                        loadAd(activity)
                        if (ad != null) ad.visibility = View.VISIBLE
                    }

                    override fun onAdShowedFullScreenContent() {}
                }
                if (ad != null) ad.visibility = View.INVISIBLE
                // While true, onActivityStarted leaves currentActivity unchanged and further
                // showAd calls return false.
                showing = true
                loadedAd?.show(activity)
                return true
            }
            return false
        }
    }

    private var lastBackgroundTime = 0L
    private var expectingReturn = false

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        DebugLog.logWarning("LifeCycle ApplicationMain MoveToForeground")

        currentActivity?.let { activity ->
            val gracePeriodMs = if (expectingReturn) 120_000L else 0L

            // With markExpectingReturn set, returns within two minutes of backgrounding show no
            // ad; otherwise any gap above 0 ms qualifies.
            if (Date().time - lastBackgroundTime > gracePeriodMs) {
                // Remote values are read once per process, and adCounter gets its first seed here.
                if (!remoteConfigLoaded) {
                    adType = RemoteConfig.getLong("ad_type").toInt()
                    adRatio = RemoteConfig.getLong("ad_ratio").toInt()
                    adInterval = RemoteConfig.getLong("ad_interval").toInt()
                    adCounter = randomIndexSupplier.invoke()
                    remoteConfigLoaded = true
                }
                showAppOpenAd(activity)
            }

            val container = activity.findViewById<FrameLayout>(R.id.adViewContainer)
            // A missing container yields a null childCount, which is not 0, so no controller is
            // created then.
            if (container?.childCount == 0) {
                adBannerManager = BannerAdController(activity as FragmentActivity)
            }
        }
        // The expecting-return flag applies only to the next foreground return.
        expectingReturn = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        DebugLog.logWarning("LifeCycle ApplicationMain MoveToBackground")
        lastBackgroundTime = Date().time
    }

    /**
     * Call before leaving the app on purpose, so a return within the grace period skips the ad.
     */
    fun markExpectingReturn() {
        expectingReturn = true
    }

    /** Interface definition for a callback to be invoked when an app open ad is complete. */
    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    fun showAppOpenAd(activity: Activity) {
        appOpenAdManager.showAd(activity, NoOpAdCompleteListener())
    }

    private class NoOpAdCompleteListener : OnShowAdCompleteListener {
        override fun onShowAdComplete() {}
    }

    override fun onActivityStarted(activity: Activity) {
        // Activities started while an app open ad is showing do not replace the tracked activity.
        if (!appOpenAdManager.isShowing()) {
            currentActivity = activity
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    class LayoutListener(
        private val view: View,
        private val app: ApplicationMain
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Removed first, so it fires once per registration and the banner load sees the view's
            // post-change size.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            DebugLog.logWarning("ads width listen ${view.width} ${view.height}")
            app.adBannerManager?.tryLoadBanner()
            DebugLog.logWarning("LifeCycle Activity Change3b (${view.width}, ${view.height}")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The controller receives the new configuration before the layout listener can call
        // tryLoadBanner.
        adBannerManager?.onConfigChanged(newConfig)
        super.onConfigurationChanged(newConfig)

        currentActivity
            ?.findViewById<View>(R.id.ARYamaNavi_activity)
            ?.let { view ->
                view.viewTreeObserver?.addOnGlobalLayoutListener(LayoutListener(view, this))
            }
    }
}
