/*
 * Sizes a bottom banner strip and fills it with an ad, trying AdMob first and falling back to
 * AppLovin MAX or Pangle. On construction the controller reads remote config and computes a banner
 * height from screen size, orientation and banner type, then reserves that height by pushing the
 * top container up and sizing the bottom container. Loading is driven by the consent flow:
 * postConsentRequest asks Google's User Messaging Platform for consent status, may show the
 * consent form, and ends in reloadAds, which calls tryLoadBanner and then loadBannerAd. Consent
 * checks read the IAB TCF strings that the consent SDK writes to default SharedPreferences. The
 * companion object keeps the last instance and process-wide flags, which the AdMob callbacks use
 * to record each consent-related crash report at most once.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max
import kotlin.math.min

/**
 * Implements MaxAdViewAdListener so it can be set as the MAX view's listener. Of those callbacks
 * only onAdLoaded has a body, which scales the MAX ad to fit.
 */
class BannerAdController(activity: FragmentActivity) : MaxAdViewAdListener {

    /**
     * Both flags start true and are read only in tryLoadBanner. No code in this class assigns them
     * afterwards.
     */
    private var canShowAds = true
    private var canLoadAds = true
    /**
     * The AdMob view currently in bottomContainer. It is replaced when a different size is
     * requested, and removed and destroyed when the fallback timeout fires.
     */
    private var admobView: AdView? = null
    private var maxAdView: MaxAdView? = null
    /**
     * True once AdMob has delivered an ad this session, or when the persisted "adMobInitF" flag
     * says it did in an earlier run. While true, the fallback timeout does nothing.
     */
    private var adMobLoaded = false
    /**
     * Stays empty unless the remote end date is still in the future; buildAdMobUnitId substitutes
     * a fixed unit part for the empty value.
     */
    private var adUnitId = ""
    /**
     * Number of days after the stored consent date before loadConsentForm forces the form again,
     * used only when limited consent is missing.
     */
    private var reconsentDays = 1
    private var deniedAllowTime = 1717167600L
    private lateinit var context: Context
    private lateinit var topContainer: FrameLayout
    private lateinit var bottomContainer: FrameLayout
    /**
     * Chooses the fallback network after the AdMob timeout: 0 means AppLovin MAX, and any other
     * value means Pangle.
     */
    private var adProvider = 0
    /**
     * In portrait on phones, -1 uses the fixed AdSize.BANNER, 0 uses the adaptive height as-is,
     * and 1 forces width 320 and scales the adaptive aspect ratio to the screen.
     */
    private var bannerType = 0
    /**
     * In landscape or on tablets, a positive value is the banner height in dp; zero or less falls
     * back to the adaptive height.
     */
    private var bannerRatio = 0
    private var softwareRender = false
    /**
     * Set to true at the end of init and cleared by the first AdMob failure before any success, so
     * the "AdMobX" analytics event is logged at most once per controller.
     */
    private var bannerReady = false
    private val publisherId = "pub-0000000000000000"

    /**
     * The three ids are built on first use, which happens after init has fixed adUnitId.
     */
    private val adMobUnitIdLazy = lazy { buildAdMobUnitId() }
    private val contentUrlLazy = lazy { buildContentUrl() }
    private val maxAdUnitIdLazy = lazy { getMaxSdkKey() }

    companion object {
        /**
         * Shared by all instances. updateNonPersonalized sets it, and the AdMob and timeout paths
         * read it to decide whether to record the denied-consent reports.
         */
        private var nonPersonalized = false
        /**
         * Each of these flags is set after its first report, so each denied-consent report is
         * recorded at most once per process.
         */
        private var deniedSuccessRecorded = false
        private var deniedErrorRecorded = false

        /**
         * Assigned in init, so it always refers to the most recently constructed controller.
         * Reading it before any construction throws, because the property is lateinit.
         */
        lateinit var instance: BannerAdController

        var isInitialized = false
            private set

        /**
         * Set when a consent form is loaded, when consent is obtained, or right after the form is
         * shown; this class never clears it.
         */
        var initFlag = false

        private val consentStatusKey = "consentStatus"
        val consentDateKey = "consentDate"

        /**
         * Last AdMob error code that was recorded. It stops repeated failures with the same code
         * from being recorded again. For example, the codes 3, 3, 1 produce two records.
         */
        var lastErrorCode = -1

        /**
         * Resets the UMP consent state through the latest instance and restarts the consent
         * request.
         */
        fun resetConsentOnInstance() {
            instance.resetConsent(instance.context)
        }
    }

    /**
     * Order matters here: context, bannerType and bannerRatio must be assigned before
     * getBannerHeight runs, because it reads all three.
     */
    init {
        val context = activity.applicationContext
        this.context = context
        instance = this
        isInitialized = true
        this.topContainer = activity.findViewById(R.id.top_container)
        this.bottomContainer = activity.findViewById(R.id.bottom_container)
        // These casts require both containers to sit directly in a ConstraintLayout; otherwise a
        // ClassCastException is thrown.
        val topLayoutParams = topContainer.layoutParams as ConstraintLayout.LayoutParams
        val bottomLayoutParams = bottomContainer.layoutParams as ConstraintLayout.LayoutParams
        this.adProvider = RemoteConfig.getLong("second_DSPA").toInt()
        this.bannerType = RemoteConfig.getLong("banner_typeA").toInt()
        val unitIdEnd = RemoteConfig.getString("ad_unitIDEnd")
        this.adUnitId = ""
        // The end date is parsed as midnight UTC. For "2030-01-01", the remote unit id is used
        // only until that instant. A null parse result becomes 0L, so the condition is false.
        try {
            val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = simpleDateFormat.parse(unitIdEnd)
            if (Date().time < (date?.time ?: 0L)) {
                this.adUnitId = RemoteConfig.getString("ad_unitIDA")
            }
        } catch (e: Exception) {
            // an unparsable end date keeps the default unit id
        }
        DebugLog.logWarning("bannerUnitID " + unitIdEnd + " " + Date().time + "  " + this.adUnitId)
        this.bannerRatio = RemoteConfig.getLong("banner_ratioA").toInt()
        this.softwareRender = RemoteConfig.getBoolean("banner_software_render")
        this.reconsentDays = RemoteConfig.getLong("ad_reconsent_days").toInt()
        this.deniedAllowTime = RemoteConfig.getLong("ad_denied_allow")
        val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics.setCustomKey("banner_typeA", this.bannerType)
        firebaseCrashlytics.setCustomKey("banner_ratioA", this.bannerRatio)
        firebaseCrashlytics.setCustomKey("software_render", this.softwareRender)
        // The same height is used as the top container's bottom margin and as the bottom
        // container's height, so the content never overlaps the banner.
        val bannerHeight = getBannerHeight()
        topLayoutParams.bottomMargin = bannerHeight
        topContainer.setLayoutParams(topLayoutParams)
        bottomLayoutParams.height = bannerHeight
        // Takes the root view's current width, which is 0 if layout has not happened yet.
        bottomLayoutParams.width = bottomContainer.getRootView().getWidth()
        bottomContainer.setLayoutParams(bottomLayoutParams)
        bottomContainer.setBackgroundColor(Color.BLACK)
        setupLayout()
        bannerReady = true
    }

    /**
     * Produces "ca-app-" + publisherId + "/" + unit part, using the remote unit id when it is set.
     */
    private fun buildAdMobUnitId(): String {
        val unitPart = if (this.adUnitId != "") this.adUnitId else "0000000000"
        return "ca-app-$publisherId/$unitPart"
    }

    /**
     * Clears stored UMP consent, then restarts the consent flow on the main thread through
     * postConsentRequest.
     */
    private fun resetConsent(context: Context) {
        val ump = UserMessagingPlatform.getConsentInformation(context)
        ump.reset()
        clearConsentState()
        postConsentRequest()
    }

    private fun buildContentUrl(): String = "https://content.example/star/"

    /**
     * The mediation provider is set before initialization, and the MAX view is created only in the
     * initialization-complete callback.
     */
    private fun loadAppLovinBanner() {
        AppLovinSdk.getInstance(this.context).setMediationProvider("max")
        AppLovinSdk.getInstance(this.context).initializeSdk { setupMaxBanner(it) }
    }

    /**
     * Creates the MAX banner with the listener already set, then sizes it to full width and the
     * adaptive height before adding it to bottomContainer and loading.
     */
    private fun setupMaxBanner(configuration: AppLovinSdkConfiguration) {
        val adView = MaxAdView(getMaxAdUnitId(), this.context)
        this.maxAdView = adView
        adView.setListener(this)
        // Adaptive height is in dp and converted to pixels.
        val height = MaxAdFormat.BANNER.getAdaptiveSize(ARYamaNaviActivity.instance).getHeight()
        val heightPx = AppLovinSdkUtils.dpToPx(this.context, height)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
        this.maxAdView?.setLayoutParams(layoutParams)
        this.maxAdView?.setExtraParameter("adaptive_banner", "true")
        this.maxAdView?.setBackgroundColor(Color.BLACK)
        bottomContainer.addView(this.maxAdView)
        this.maxAdView?.loadAd()
    }

    /**
     * AdMob is always requested first. The fallback timer is armed only when AdMob has never
     * succeeded in an earlier run. The delay is at least 10 seconds: an admob_timeout of 5000
     * gives 10000 ms, and 15000 gives 15000 ms.
     */
    private fun loadBannerAd() {
        val adSize = getAdSize()
        DebugLog.logWarning("adSize:$adSize")
        loadAdMobBanner(adSize)
        val fromCache = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("adMobInitF", false)
        this.adMobLoaded = fromCache
        if (fromCache) {
            return
        }
        val delay = max(10000L, RemoteConfig.getLong("admob_timeout"))
        // The posted callback is never cancelled; instead, onAdLoadTimeout checks adMobLoaded when
        // it runs.
        Handler(Looper.getMainLooper()).postDelayed({ onAdLoadTimeout() }, delay)
    }

    /**
     * If AdMob has not loaded when the timer fires, this removes the AdMob view and switches to
     * the fallback network chosen by adProvider. It also logs which network was used.
     */
    private fun onAdLoadTimeout() {
        if (!this.adMobLoaded) {
            val view = this.admobView
            if (view != null) {
                this.bottomContainer.removeView(view)
                this.admobView?.destroy()
                this.admobView = null
            }
            val bundle = Bundle()
            if (this.adProvider == 0) {
                loadAppLovinBanner()
                bundle.putString("adType", "AppLovin")
            } else {
                initPangleBanner()
                bundle.putString("adType", "Pangle")
            }
            FirebaseAnalytics.getInstance(this.context).logEvent("Log_BannerAd", bundle)
            DebugLog.logWarning("ads: loaded")
            // With non-personalized ads, a timeout is reported once as a denied-consent error,
            // sharing the same once-only flag as AdMob load failures.
            if (nonPersonalized) {
                if (!deniedErrorRecorded) {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("Ad Denied Error Time out"))
                }
                deniedErrorRecorded = true
            }
        }
    }

    /**
     * Reuses the existing view when the requested size matches; otherwise it destroys the old view
     * and builds a new one. A fresh ad request is sent in both cases. The listener captures the
     * adSize used to create its view.
     */
    private fun loadAdMobBanner(adSize: AdSize) {
        if (this.admobView == null || this.admobView?.getAdSize() != adSize) {
            this.admobView?.let {
                this.bottomContainer.removeView(it)
                it.destroy()
            }

            val adView = AdView(this.context)
            this.admobView = adView
            // The software layer is set right after construction, so it covers the view itself and
            // any children that exist at this moment.
            if (this.softwareRender) {
                // The software layer applies to the view and to the children
                // present at this point only.
                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                for (view in adView.children) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
            }
            // The view is attached before its size and unit id are set. Both are set before loadAd
            // is called at the end of this method.
            this.bottomContainer.addView(adView)
            adView.setAdSize(adSize)

            adView.setAdUnitId(getAdMobUnitId())
            adView.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    val domain = error.domain
                    val errorCode = error.code
                    val message = error.message
                    val responseInfo = error.responseInfo
                    val cause = error.cause
                    DebugLog.logVerbose("Ads:$errorCode")
                    FirebaseCrashlytics.getInstance().log("Ad Error Code : " + error.code)
                    if (error.code != lastErrorCode) {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException(error.message))
                        lastErrorCode = errorCode
                    }
                    if (nonPersonalized) {
                        if (!deniedErrorRecorded) {
                            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Ad Denied Error " + error.code))
                        }
                        deniedErrorRecorded = true
                    }
                    // Only a failure before any AdMob success logs "AdMobX", and bannerReady keeps
                    // it to a single event.
                    if (!adMobLoaded && bannerReady) {
                        bannerReady = false
                        val bundle = Bundle()
                        bundle.putString("adType", "AdMobX")
                        FirebaseAnalytics.getInstance(this@BannerAdController.context).logEvent("Log_BannerAd", bundle)
                    }
                    // In landscape, an invalid request or no-fill retries once with a 728-wide
                    // landscape adaptive size. Because the size differs, the retry builds a new
                    // view. The width check stops a 728-wide request from retrying itself.
                    if ((error.code == AdRequest.ERROR_CODE_INVALID_REQUEST || error.code == AdRequest.ERROR_CODE_NO_FILL) && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && adSize.width != 728) {
                        loadAdMobBanner(AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(ARYamaNaviActivity.instance, 728))
                    }
                }

                override fun onAdLoaded() {
                    DebugLog.logWarning("ads:admob loaded $adSize ${bottomContainer.width} ${bottomContainer.height}  ${admobView?.childCount} ${admobView?.width} ${admobView?.height}")
                    // isTablet is evaluated only in portrait, so landscape on any device skips the
                    // scaling below.
                    val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    val isTablet = !isLandscape && ARYama.resources.getBoolean(R.bool.isTablet)
                    if (!isLandscape && !isTablet) {
                        // Scales the ad to fit the container. For example, a container of 1080x169
                        // px and a 320x50 dp ad at density 3 give 1080/960 = 1.125 and 169/150 ≈
                        // 1.127, so the scale is 1.125. When the container width is still 0, only
                        // the height ratio is used.
                        val widthRatio = bottomContainer.width / (adSize.width * ARYama.resources.displayMetrics.density)
                        val heightRatio = bottomContainer.height / (adSize.height * ARYama.resources.displayMetrics.density)
                        val scale = if (widthRatio <= 0) heightRatio else Math.min(widthRatio, heightRatio)
                        DebugLog.logWarning("ads:ratio $widthRatio $heightRatio   ${bottomContainer.width} ${bottomContainer.height}")
                        if (scale > 0) {
                            admobView?.setScaleX(scale)
                            admobView?.setScaleY(scale)
                        }
                    }
                    val sp = PreferenceManager.getDefaultSharedPreferences(this@BannerAdController.context)
                    // Persisting "adMobInitF" makes later launches skip the fallback timer in
                    // loadBannerAd.
                    if (!adMobLoaded) {
                        adMobLoaded = true
                        sp.edit().putBoolean("adMobInitF", true).apply()
                    }
                    FirebaseCrashlytics.getInstance().log("Ad Received")
                    if (nonPersonalized) {
                        if (!deniedSuccessRecorded) {
                            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Ad Denied Success"))
                        }
                        deniedSuccessRecorded = true
                    }
                }
            })
        }
        val requestBuilder = AdRequest.Builder()
        requestBuilder.setContentUrl(getContentUrl())
        admobView?.loadAd(requestBuilder.build())
    }

    /**
     * Pangle広告を初期化します
     */
    private fun initPangleBanner() {
        // Initializes the Pangle SDK and, on success, loads a 320x50 banner for the placement. The
        // loaded banner is added centered in bottomContainer and scaled when shown. An
        // initialization failure is ignored, so nothing is shown.
        var appId = "YOUR_PANGLE_APP_ID_1"
        var placementId: String
        appId = "YOUR_PANGLE_APP_ID_2"
        placementId = "YOUR_PANGLE_PLACEMENT_ID"
        val pagConfig = PAGConfig.Builder()
            .appId(appId)
            .build()
        PAGSdk.init(this.context, pagConfig, object : PAGSdk.PAGInitCallback {
            override fun fail(errorCode: Int, msg: String) {

            }

            override fun success() {
                // Ad size for anchor banner ads
                val adSize: PAGBannerSize = PAGBannerSize.BANNER_W_320_H_50
                val request = PAGBannerRequest(adSize)
                PAGBannerAd.loadAd(placementId, request, object : PAGBannerAdLoadListener {
                    override fun onAdLoaded(bannerAd: PAGBannerAd) {
                        // Add the pangle BannerView into your container
                        this@BannerAdController.bottomContainer.addView(bannerAd.bannerView)
                        // The cast holds because adding a view to a FrameLayout gives it
                        // FrameLayout.LayoutParams.
                        val layoutParams = bannerAd.bannerView.layoutParams as FrameLayout.LayoutParams
                        layoutParams.gravity = Gravity.CENTER
                        bannerAd.bannerView.setLayoutParams(layoutParams)
                        DebugLog.logWarning("containerSize:" + this@BannerAdController.bottomContainer.width + " " + bannerAd.bannerView.width)
                        bannerAd.setAdInteractionListener(object : PAGBannerAdInteractionListener {
                            override fun onAdClicked() {

                            }

                            override fun onAdShowed() {
                                // If the ad content size is smaller than the container's, you can calculate
                                // the appropriate scaling ratio dynamically in onAdShowed.
                                val widthRatio = bottomContainer.width / (320f * ARYama.resources.getDisplayMetrics().density)
                                val heightRatio = bottomContainer.height / (50f * ARYama.resources.getDisplayMetrics().density)
                                val scale = kotlin.math.min(widthRatio, heightRatio)

                                bannerAd.getBannerView().setScaleX(scale)
                                bannerAd.getBannerView().setScaleY(scale)
                            }

                            override fun onAdDismissed() {
                            }
                        })
                    }

                    override fun onError(code: Int, message: String) {
                        DebugLog.logWarning("error:" + appId + " " + placementId)
                        DebugLog.logWarning("error:" + code + " " + message)
                    }
                })
            }
        })

        // This is logged as soon as init is requested, before its callback runs.
        DebugLog.logWarning("Ads:Pangle ad start")
    }

    /**
     * On portrait phones, bannerType -1 gives the fixed AdSize.BANNER and any other type gives a
     * portrait adaptive size. Landscape or tablets get the adaptive size for the current
     * orientation. The width comes from getAdWidth.
     */
    private fun getAdSize(): AdSize {
        val adWidth = getAdWidth()
        DebugLog.logWarning("adsize adWidth" + adWidth)
        if (this.context.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !ARYama.resources.getBoolean(R.bool.isTablet)) {
            return if (this.bannerType == -1) {
                AdSize.BANNER
            } else {
                AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this.context, adWidth)
            }
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.context, adWidth)
    }

    /**
     * Returns the usable window width in dp. On API 30 and later, the window bounds are reduced by
     * the horizontal insets of the status bar, navigation bar and cutout; earlier versions use the
     * display's full width in pixels. For example, 1080 px at density 2.625 gives 411 dp. On
     * portrait phones, bannerType -1 or 1 replaces this with 320.
     */
    private fun getAdWidth(): Int {
        val metrics = DisplayMetrics()
        val density: Float
        val adWidthPixels: Int
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion >= 30) {
            val windowManager = this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.getCurrentWindowMetrics()
            val insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            // The window's own density is available only from API 34; before that, the default
            // display's metrics are used.
            if (sdkVersion >= 34) {
                density = windowMetrics.getDensity()
            } else {
                windowManager.getDefaultDisplay().getMetrics(metrics)
                density = metrics.density
            }
            adWidthPixels = windowMetrics.getBounds().width() - (insets.right + insets.left)
        } else {
            val windowManager = this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.getDefaultDisplay().getMetrics(metrics)
            density = metrics.density
            adWidthPixels = metrics.widthPixels
        }
        DebugLog.logWarning("density:$density")
        DebugLog.logWarning("adsize fullWidthPixels:$adWidthPixels")
        val adWidth = (adWidthPixels / density).toInt()
        if (this.context.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !ARYama.resources.getBoolean(R.bool.isTablet)) {
            return if (this.bannerType == -1) {
                AdSize.BANNER.width
            } else if (this.bannerType == 1) {
                320
            } else {
                adWidth
            }
        }
        return adWidth
    }

    private fun getAdMobUnitId(): String {
        return this.adMobUnitIdLazy.value
    }

    private fun getContentUrl(): String {
        return this.contentUrlLazy.value
    }

    private fun getMaxAdUnitId(): String {
        return this.maxAdUnitIdLazy.value
    }

    /**
     * The returned value is the ad unit id handed to MaxAdView.
     */
    private fun getMaxSdkKey(): String {
        return "YOUR_MAX_AD_UNIT_ID"
    }

    /**
     * Requests consent info without marking the user as under the age of consent.
     */
    private fun buildConsentParams(): ConsentRequestParameters {
        val parameters = ConsentRequestParameters.Builder()
        parameters.setTagForUnderAgeOfConsent(false)
        return parameters.build()
    }

    /**
     * Despite its name, the list holds purpose ids. Each id must have a '1' in the purpose consent
     * string; otherwise the result is false. If all pass, the vendor flag decides. For example,
     * with "1101" and ids [1, 3, 4], position 3 is '0', so the result is false.
     */
    private fun checkPurposesConsent(
        vendorConsentList: List<Number>,
        purposeConsentString: String,
        purposeConsentBoolean: Boolean): Boolean
    {
        //We check that every purposes is true
        if (!vendorConsentList.isEmpty()) {
            for (p in vendorConsentList) {
                if (!hasConsentAt(purposeConsentString, p.toInt())) {
                    return false
                }
            }
        }
        return purposeConsentBoolean
    }

    /**
     * The list again holds purpose ids. Each purpose passes through either its consent bit plus
     * vendor consent, or its legitimate-interest bit plus vendor legitimate interest. An empty
     * list returns true. For example, if purpose 7 has only its interest bit set, it passes only
     * when vendorInterestBoolean is true.
     */
    private fun checkVendorsConsent(
        vendorInterestList: List<Number>,
        purposeConsentString: String,
        purposeInterestString: String,
        vendorConsentBoolean: Boolean,
        vendorInterestBoolean: Boolean): Boolean
    {
        //We check that every listed purpose is allowed
        if (!vendorInterestList.isEmpty()) {
            for (v in vendorInterestList) {
                val purposeId = v.toInt()
                // Vendors can access if they have the right purpose consent (and vendor consent) OR legitimate interest (and vendor legitimate interest)
                if ((!hasConsentAt(purposeInterestString, purposeId) || !vendorInterestBoolean)
                    && (!hasConsentAt(purposeConsentString, purposeId) || !vendorConsentBoolean)
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Posting to the main looper lets callers on any thread start the request. It also defers the
     * request until the current main-thread work finishes.
     */
    private fun postConsentRequest() {
        Handler(Looper.getMainLooper()).post { requestConsentInfo() }
    }

    /**
     * Uses the activity instance, which the UMP update call needs. Every outcome ends in loading a
     * banner: directly, or after the consent form is handled.
     */
    private fun requestConsentInfo() {
        val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(ARYamaNaviActivity.instance)
        val params = buildConsentParams()
        consentInformation.requestConsentInfoUpdate(
            ARYamaNaviActivity.instance,
            params,
            ConsentInformation.OnConsentInfoUpdateSuccessListener {
                //The consent information state was updated.
                //You are now ready to check if a form is available.
                if (consentInformation.isConsentFormAvailable) {
                    DebugLog.logWarning("[GDPR]ATT ON and EEA")
                    loadConsentForm()
                    initFlag = true
                } else {
                    DebugLog.logWarning("[GDPR]ATT OFF or NotEEA")
                    // No form is available, but the stored TCF data says GDPR applies, so the
                    // consent information is reset before ads load.
                    if (isGdprApplies()) {
                        DebugLog.logWarning("[GDPR] isGDR ... reset")
                        consentInformation.reset()
                    }
                    reloadAds()
                }

            },
            ConsentInformation.OnConsentInfoUpdateFailureListener {
                DebugLog.logWarning("[GDPR] error")
                reloadAds()
            })
    }

    fun clearConsentState() {

    }

    private fun setupLayout() {

    }

    /**
     * When FeatureToggles.isEnabled is false, this calls loadBannerIfAllowed(false), which loads
     * nothing. Otherwise, a remote value of 0 or more is stored as an Int, a value below -9
     * removes the stored key, and -1 through -9 leave it unchanged. The consent request then
     * starts.
     */
    fun onCookieConsentChecked() {
        if (!FeatureToggles.isEnabled) {
            loadBannerIfAllowed(false)
        } else {
            val gadHasConsentForCookies = RemoteConfig.getLong("gad_has_consent_for_cookies")
            if (gadHasConsentForCookies >= 0L) {
                PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("gad_has_consent_for_cookies", gadHasConsentForCookies.toInt()).apply()
            } else if (gadHasConsentForCookies < -9) {
                PreferenceManager.getDefaultSharedPreferences(this.context).edit().remove("gad_has_consent_for_cookies").apply()
            }
            postConsentRequest()
        }
    }

    fun reloadAds() {
        tryLoadBanner()
    }

    /**
     * Loads a banner only when passed true; false does nothing.
     */
    fun loadBannerIfAllowed(canLoadBanner: Boolean) {
        if (canLoadBanner) {
            loadBannerAd()
        }
    }

    fun tryLoadBanner() {
        var canLoad = false
        if (this.canShowAds && this.canLoadAds) {
            canLoad = true
        }
        loadBannerIfAllowed(canLoad)
    }

    /**
     * Missing TCF keys read as "", so every bit check fails and the result is false. The result
     * requires vendor 755's consent bit and purpose 1's consent bit, and purposes 2, 7, 9 and 10
     * must each pass through consent or legitimate interest.
     */
    fun hasLimitedConsent(): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(this.context)
        val purposeConsents = sp.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsents = sp.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorInterests = sp.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeInterests = sp.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
        val googleVendorConsent = hasConsentAt(vendorConsents, 755)
        val googleVendorInterest = hasConsentAt(vendorInterests, 755)
        val purposes: List<Number> = listOf(1)
        val vendors: List<Number> = listOf(2, 7, 9, 10)
        if (checkPurposesConsent(purposes, purposeConsents, googleVendorConsent) && checkVendorsConsent(vendors, purposeConsents, purposeInterests, googleVendorConsent, googleVendorInterest)) {
            return true
        }
        return false
    }

    /**
     * Unlike hasLimitedConsent, this also requires consent bits for purposes 3 and 4. It returns
     * true only when both checks pass.
     */
    fun hasFullConsent(): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(this.context)
        val purposeConsents = sp.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsents = sp.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorInterests = sp.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeInterests = sp.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
        val googleVendorConsent = hasConsentAt(vendorConsents, 755)
        val googleVendorInterest = hasConsentAt(vendorInterests, 755)
        // Purposes 1, 3 and 4 are checked for consent here, while hasLimitedConsent checks only 1.
        // Both apply the same per-purpose check to 2, 7, 9 and 10.
        val checkPurposes = checkPurposesConsent(listOf(1, 3, 4), purposeConsents, googleVendorConsent)
        val vendorIds: List<Number> = listOf(2, 7, 9, 10)
        val checkVendors = checkVendorsConsent(vendorIds, purposeConsents, purposeInterests, googleVendorConsent, googleVendorInterest)
        if (checkPurposes) {
            if (checkVendors) {
                return true
            }
        }
        return false
    }

    /**
     * The index is 1-based, and positions past the end count as no consent. For example, with
     * "0110", index 2 gives true and index 5 gives false. An index of 0 throws, since it reads
     * position -1.
     */
    private fun hasConsentAt(consentString: String, index: Int): Boolean {
        return consentString.length >= index && consentString.get(index - 1) == '1'
    }

    /**
     * [ユーザーのGDR対象設定が行われたか確認]
     */
    fun isGdprApplies(): Boolean {
        // A missing key defaults to 0, so GDPR is treated as not applying.
        val gdprValue = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("IABTCF_gdprApplies", 0)
        return gdprValue == 1
    }

    /**
     * A stored "CountryCode" takes precedence over the device locale. With no stored code, an
     * empty locale country is treated as inside the EEA. For example, if the remote codes are
     * "DE,FR", "JP" gives false and "" gives true. The split does not trim, so " FR" would not
     * match "FR".
     */
    fun isInEea(): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(this.context)
        val eeaCountryCodes = RemoteConfig.getString("eea_country_codes").split(",")
        var countryCode = sp.getString("CountryCode", "")
        if (countryCode.isNullOrEmpty()) {
            val localeCountry: String?
            if (Build.VERSION.SDK_INT >= 24) {
                localeCountry = this.context.resources.configuration.locales.get(0).country
            } else {
                localeCountry = this.context.resources.configuration.locale.country
            }
            if (!localeCountry.isNullOrEmpty() && !eeaCountryCodes.contains(localeCountry)) {
                DebugLog.logWarning("CountryCode:[$localeCountry] out of EEA")
                return false
            }
            DebugLog.logWarning("CountryCode:[$localeCountry] in EEA")
            return true
        }

        if (eeaCountryCodes.contains(countryCode)) {
            DebugLog.logWarning("CountryCode:[$countryCode] in EEA")
            return true
        }
        DebugLog.logWarning("CountryCode:[$countryCode] out of EEA")
        return false
    }

    /**
     * [ユーザーに対する広告設定のアップデート]
     *
     */
    fun updateNonPersonalized() {
        // Ads are personalized only with full consent. Each call logs "AdMobA" or "AdMobB" to
        // analytics.
        if (hasFullConsent()) {
            nonPersonalized = false
            FirebaseAnalytics.getInstance(this.context).logEvent("Log_BannerAd", Bundle().apply { putString("adType", "AdMobA") })
        } else {
            nonPersonalized = true
            FirebaseAnalytics.getInstance(this.context).logEvent("Log_BannerAd", Bundle().apply { putString("adType", "AdMobB") })
        }
    }

    /**
     * Returns the banner height in pixels. On portrait phones, the start value is 50/320 of the
     * shorter screen side: a shorter side of 1080 gives 169 px. Type 0 replaces it with the
     * adaptive height, and type 1 scales the adaptive aspect ratio to the shorter side. Any result
     * below 20 dp is recorded and replaced with 50 dp.
     */
    fun getBannerHeight(): Int {
        val heightDp: Int
        var bannerHeight: Int
        val adWidth = getAdWidth()
        DebugLog.logWarning("adsize adWidth:$adWidth")
        // In landscape or on tablets, bannerRatio is a fixed height in dp. For example, 90 at
        // density 3 gives 270 px.
        if (this.context.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || ARYama.resources.getBoolean(R.bool.isTablet)) {
            heightDp = this.bannerRatio
            bannerHeight = if (heightDp <= 0) {
                val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.context, adWidth)
                val height = (adSize.height * this.context.resources.getDisplayMetrics().density).toInt()
                DebugLog.logWarning("adSize: $adWidth x $height")
                height
            } else {
                val height2 = (heightDp * this.context.resources.getDisplayMetrics().density).toInt()
                DebugLog.logWarning("adSize:! $adWidth x " + this.bannerRatio)
                height2
            }
        } else {
            val logicalWidth = min(this.context.resources.getDisplayMetrics().widthPixels, this.context.resources.getDisplayMetrics().heightPixels).toFloat()
            // 50/320: height ratio of a standard 320x50 banner
            bannerHeight = Math.round(0.15625f * logicalWidth)
            if (this.bannerType != -1) {
                val adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this.context, adWidth)
                if (this.bannerType == 0) {
                    bannerHeight = (adSize.height * this.context.resources.getDisplayMetrics().density).toInt()
                } else if (adSize.width > 0 && adSize.height > 0) {
                    // With type 1, getAdWidth returns 320. An adaptive size of 320x50 on a 1080 px
                    // shorter side then gives 1080 * 50 / 320 = 169 px.
                    bannerHeight = Math.round(adSize.height.toFloat() / adSize.width * logicalWidth)
                }
            }
        }
        if (bannerHeight < 20.0f * this.context.resources.getDisplayMetrics().density) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Banner height error : " + bannerHeight))
            return (50.0f * this.context.resources.getDisplayMetrics().density).toInt()
        }
        return bannerHeight
    }

    /**
     * Reconsent is forced only when limited consent is missing and the stored date is older than
     * reconsentDays. For example, 30 days gives a threshold of -2,592,000,000 ms, so consent
     * stored 31 days ago qualifies. A missing date reads as 0, which is almost always old enough.
     */
    fun loadConsentForm() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this.context)
        val limitedConsent = hasLimitedConsent()
        var needReconsent = false
        if (!limitedConsent) {
            val consentDate = sp.getLong(consentDateKey, 0)
            DebugLog.logWarning("consent:Date $consentDate ${Date().time} ${(consentDate - Date().time) / 1000}")
            if (consentDate - Date().time <= (this.reconsentDays.toLong() * -86400000)) {
                needReconsent = true
            }
        }
        UserMessagingPlatform.loadConsentForm(
            this.context,
            UserMessagingPlatform.OnConsentFormLoadSuccessListener { consentForm ->

                val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
                val consentStatus = consentInformation.getConsentStatus()
                // You are now ready to show the form.
                if (!needReconsent && consentStatus != ConsentInformation.ConsentStatus.REQUIRED) {
                    if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        // Consent that was obtained without limited consent, outside the EEA, is
                        // reset and recorded. Ads still reload afterwards.
                        if (!hasLimitedConsent() && !isInEea()) {
                            consentInformation.reset()
                            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Out of EEA after denied"))
                        } else {
                            initFlag = true
                            updateNonPersonalized()
                        }
                    } else {
                        FirebaseAnalytics.getInstance(context).logEvent("Log_BannerAd", Bundle().apply { putString("adType", "AdMobC") })
                    }
                    reloadAds()
                } else {
                    // The form is shown on the main thread and skipped if the activity is
                    // finishing. Dismissing the form stores the consent date, updates
                    // personalization and reloads ads.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        if (ARYamaNaviActivity.instance.isFinishing()) {
                            return@Runnable
                        }
                        consentForm.show(
                            ARYamaNaviActivity.instance,
                            ConsentForm.OnConsentFormDismissedListener {
                                sp.edit().putLong(consentDateKey, Date().time).apply()
                                updateNonPersonalized()
                                reloadAds()
                            })
                        // Set as soon as show is called, before the user dismisses the form.
                        initFlag = true
                    })
                }

            },
            UserMessagingPlatform.OnConsentFormLoadFailureListener {
                // If the form fails to load, ads load anyway.
                reloadAds()
            }
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    override fun onAdClicked(ad: MaxAd) {
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }

    override fun onAdExpanded(ad: MaxAd) {
    }

    override fun onAdCollapsed(ad: MaxAd) {
    }

    /**
     * Recomputes the height for the new orientation and reapplies the margin and height. The width
     * and the loaded ad are left unchanged.
     */
    fun onConfigChanged(newConfig: Configuration) {
        val topLayoutParams = topContainer.layoutParams as ConstraintLayout.LayoutParams
        val bottomLayoutParams = bottomContainer.layoutParams as ConstraintLayout.LayoutParams
        val bannerHeight = getBannerHeight()
        topLayoutParams.bottomMargin = bannerHeight
        bottomLayoutParams.height = bannerHeight
        topContainer.setLayoutParams(topLayoutParams)
        bottomContainer.setLayoutParams(bottomLayoutParams)
    }

    /**
     * Scales the MAX ad to fit bottomContainer, with the pivot at the top center so the ad grows
     * down from the top edge. For example, a 1080x169 px container and a 320x50 dp ad at density 3
     * give ratios of 1.125 and ≈ 1.127, so both axes use 1.125.
     */
    override fun onAdLoaded(ad: MaxAd) {
        val adSize = ad.size
        // dpToPx returns pixels. The ratios compare container pixels to ad
        // pixels.
        val widthPx = AppLovinSdkUtils.dpToPx(this.context, adSize.width)
        val heightPx = AppLovinSdkUtils.dpToPx(this.context, adSize.height)
        val widthRatio: Float = bottomContainer.width.toFloat() / widthPx
        val heightRatio: Float = bottomContainer.height.toFloat() / heightPx
        val scaleX = min(widthRatio, heightRatio)
        val scaleY = scaleX

        maxAdView?.pivotX = 0.5f * this.bottomContainer.width
        maxAdView?.pivotY = 0.0f
        maxAdView?.scaleX = scaleX
        maxAdView?.scaleY = scaleY
    }

}
