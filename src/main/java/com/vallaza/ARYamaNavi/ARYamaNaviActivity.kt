/*
 * Hosts the main AR fragment and connects the Android side of the app to the native library. At
 * startup it fills the companion `defaults` map from the settings XML, restarts the process if the
 * device languages changed, reports memory and unit settings to analytics, and restores or creates
 * the main fragment. The companion helpers read and write preferences, using `defaults` as the
 * fallback. `setPreference` pushes preference values into native code. `startSensor` picks a
 * sensor combination and records it in the `sensorMode` bitmask. `onSensorChanged` and
 * `applyNorth` then fuse gyroscope, rotation-vector, gravity or magnetometer data into a
 * heading-corrected quaternion that reaches native code through `setGyroCpp`. Permission requests,
 * Play in-app updates and the compass calibration dialog are handled here too.
 */
package com.vallaza.ARYamaNavi

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.PersistableBundle
import android.os.StrictMode
import android.os.strictmode.Violation
import android.provider.Settings
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.setConsent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import geometry.QuaternionUtil
import geometry.VectorUtil
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.vecmath.AxisAngle4f
import javax.vecmath.Matrix4f
import javax.vecmath.Quat4f
import javax.vecmath.Vector3f
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser

/**
 * Receives callbacks from both map fragment listener interfaces and every sensor event itself. The
 * companion `instance` always points at the most recently created activity, so the static helpers
 * act on that one.
 */
class ARYamaNaviActivity() : AppCompatActivity(), MapFragment.MapFragmentListener, MapoFragment.MapFragmentListener,
    SensorEventListener {
    companion object {
        /**
         * Request code handed to `startUpdateFlowForResult` when a flexible update flow is started
         * in `start()`.
         */
        const val REQUEST_UPDATE_CODE = 1

        /**
         * Becomes true the first time `start()` finds more than three days since the stored check
         * time. Because it lives in the companion, the Play update check runs at most once per
         * process, however often `onResume` fires.
         */
        private var checkUpdateF = false
        private var count = 0

        /**
         * Assigned as the very first step of `onCreate`. Every companion helper dereferences it,
         * so calling one before any activity has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ARYamaNaviActivity

        private var toast: Toast? = null

        /**
         * Preference key to default value, parsed from the settings XML. Slider keys hold Float,
         * segment keys hold String and switch keys hold Boolean. The getters cast with `as`, so
         * asking for a key that is absent or has another type throws. LinkedHashMap keeps XML
         * order, which is the order `setPreference()` pushes keys to native code.
         */
        private var defaults: MutableMap<String, Any> = LinkedHashMap()
        /**
         * Country and language list seen when this process first created the activity. `onCreate`
         * compares them with the current locale to detect a language change.
         */
        private var country = ""
        private var languages: MutableList<String> = ArrayList()

        init {
            // Used to load the 'native-lib' library on application startup.
            System.loadLibrary("native-lib")
        }

        /**
         * Starts the native star calculation only when `checkNotificationPermission` returns true.
         * When it returns false, a permission request is in flight, and the notification launcher
         * callback starts the calculation once the user answers, whatever the answer.
         */
        @JvmStatic
        fun calcStars() {
            val activity = instance
            if(activity.checkNotificationPermission()) {
                activity.startCalcStars()
            }
        }

        /**
         * Falls back to the default parsed from XML. The cast throws if `name` was never found in
         * the settings XML or is not a switch preference.
         */
        fun getBoolPreference(name: String): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            val default = defaults[name] as Boolean
            return pref.getBoolean(name, default)
        }

        @JvmStatic
        fun getBoolPreference(name: String, default: Boolean): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            return pref.getBoolean(name, default)
        }

        @JvmStatic
        fun getFloatPreference(name: String): Float {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            val default = defaults[name] as Float
            return pref.getFloat(name, default)
        }

        @JvmStatic
        fun getIntPreference(name: String): Int {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            val default = defaults[name] as Int
            return pref.getInt(name, default)
        }

        @JvmStatic
        fun getIntPreference(name: String, default: Int): Int {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            return pref.getInt(name, default)
        }

        /**
         * Chooses metric or imperial from the locale alone. On API 29+ it asks ICU for the
         * measurement system; below that, only the country code "US" counts as imperial. For
         * example, en_US gives false and en_GB gives true, while a locale whose ICU system is UK
         * still gives true on API 29+.
         */
        @JvmStatic
        fun getMetric(): Boolean {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(LocaleData.getMeasurementSystem(ULocale.getDefault()) == LocaleData.MeasurementSystem.US) {
                    return false
                }
            } else {
                val country: String = Locale.getDefault().getCountry()
                if(country.uppercase(Locale.ROOT) == "US") {
                    return false
                }
            }
            return true
        }

        /**
         * `getString` returns the non-null default from `defaults` when the key is unset, so the
         * `!!` can only trip if a null was explicitly stored.
         */
        @JvmStatic
        fun getStringPreference(name: String): String {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            val default = defaults[name] as String
            return pref.getString(name, default)!!
        }

        /**
         * Does nothing while no main fragment exists.
         */
        @JvmStatic
        fun mapButtonTapped() {
            val fragment = instance.yamaFragment
            fragment?.onMapButtonTapped()
        }

        @JvmStatic
        fun setBoolPreference(key: String, value: Boolean) {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            pref.edit().putBoolean(key, value).apply()
        }

        @JvmStatic
        fun setFloatPreference(key: String, value: Float) {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            pref.edit().putFloat(key, value).apply()
        }

        @JvmStatic
        fun setIntPreference(key: String, value: Int) {
            val pref = PreferenceManager.getDefaultSharedPreferences(instance)
            pref.edit().putInt(key, value).apply()
        }

        /**
         * The text goes to the main fragment's own toast display, and nothing is shown when that
         * fragment is null.
         */
        @JvmStatic
        fun shortToast(text: String, duration: Long) {
            val fragment = instance.yamaFragment
            fragment?.setToast(text)
        }
    }

    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * Either recovered by the tag "MAIN" or newly created in `onCreate`. Several methods compare
     * it with the fragment currently in `fragmentContainerView` to decide whether the main AR
     * screen is on top.
     */
    private var yamaFragment: ARYamaNaviFragment? = null

    private var yamaIntent: Intent? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var remoteConfig: RemoteConfig? = null

    lateinit var installStateUpdatedListener: InstallStateUpdatedListener

    private val mainLooperHandler by lazy { Handler(
        Looper.getMainLooper()
    ) }

    private val workerThreadExecutor by lazy { Executors.newSingleThreadExecutor() }

    private val vmViolationListener by lazy {
        StrictMode.OnVmViolationListener { violation -> showViolationName(violation) }
    }

    private val threadViolationListener by lazy {
        StrictMode.OnThreadViolationListener { violation -> showViolationName(violation) }
    }

    /**
     * Scans the running processes for one whose name equals the package name and whose pid is
     * ours. It returns false when ActivityManager or its process list is unavailable, so
     * Crashlytics collection is then left as configured.
     */
    private fun isMainProcess(context: Context): Boolean {
        val am = ContextCompat.getSystemService(context, ActivityManager::class.java)
        val pid = android.os.Process.myPid()
        var process: ActivityManager.RunningAppProcessInfo? = null
        am?.runningAppProcesses?.let { processes ->
            for (processInfo in processes) {
                if (processInfo.processName == context.packageName && processInfo.pid == pid) {
                    process = processInfo
                    break
                }
            }
        }

        return process != null
    }

    private var job: Job? = null

    /**
     * Order matters here. `instance` is set first so companion helpers work, and `defaults` is
     * filled before `super.onCreate`, so fragments recreated inside `super.onCreate` already find
     * their fallback values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.logVerbose("====================== Activity On Create ======================")

        instance = this

        // A non-null bundle means the activity is being recreated from saved state; the event goes
        // only to the Crashlytics log.
        if(savedInstanceState != null) {
            FirebaseCrashlytics.getInstance().log("Start New Process")
        }
        setDefaultPreference()

        super.onCreate(savedInstanceState)
        DebugLog.logWarning("LifeCycle Activity init")

        setTheme(R.style.Theme_ARYama)
        setContentView(R.layout.activity_main)

        // On recreation the saved country is restored. On a fresh start, crash collection is
        // switched on only when running in the app's main process.
        if (savedInstanceState != null) {
            country = savedInstanceState.getString("country") ?: ""
        } else {
            if(isMainProcess(this)) {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            }
        }
        fullScreen()

        // On API 24+ every configured locale contributes its language in priority order, and the
        // country comes from the first locale; older devices give a single locale.
        var newLanguages : MutableList<String> = mutableListOf()
        val newCountry = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales: LocaleList = LocaleList.getDefault()
            for (i in 0 until locales.size()) {
                newLanguages.add(locales[i].language)
            }
            val locale = locales.get(0)
            locale.country
        } else {
            val locale = Locale.getDefault()
            newLanguages.add(locale.language)
            locale.country
        }
        // In a new process the language list is empty, so the current locale is adopted as the
        // baseline and the comparison below then finds no difference.
        if(languages.size == 0) {
            languages.addAll(newLanguages)
            country = newCountry
        }
        // `zip` pairs languages position by position up to the shorter list, and `check` keeps
        // only mismatched pairs. For example, stored [ja, en] and current [en, ja] give two
        // mismatches, so the activity restarts; [ja] and [ja, en] differ only in size, which the
        // size test catches.
        val check = languages.zip(newLanguages).filter{ (existing, new) -> existing != new }
        if(country != newCountry || languages.size != newLanguages.size ||
            (check.isNotEmpty() && check[0].first != check[0].second)) {
            DebugLog.logWarning("change language[$country]:$languages")
            val text = resources.getString(R.string.languageChanged)
            Toaster.show(text)

            // Relaunches the activity in a fresh task, then terminates the process with exit(0).
            // Companion state such as `defaults`, `languages` and `country` is therefore rebuilt
            // from the new locale.
            val intent = Intent(this, ARYamaNaviActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            Runtime.getRuntime().exit(0)
        }
        DebugLog.logWarning("language[$country]:$languages")

        yamaIntent = intent

        // Firebase is initialised before RemoteConfig is constructed and before
        // `RemoteConfig.getLong` is read further down.
        FirebaseApp.initializeApp(this)
        remoteConfig = RemoteConfig(this)

        // `availMem` is in bytes; dividing by 0x100000 gives whole MiB. For example, 1,610,612,736
        // bytes logs as 1536.
        val mi = getAvailableMemory()
        DebugLog.logWarning("availableMemory:" + mi.availMem / 0x100000L)
        DebugLog.logWarning("availableMemory:" + mi.totalMem)
        val freeMemory: Long = mi.availMem / 0x100000L
        val lowMemory = mi.lowMemory
        DebugLog.logInfo("freeMemory[MB] = $freeMemory")
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val default = defaults["segmentUnitType"] as String
        // The unit setting is stored as a numeric string. "0" means follow the locale, "1" means
        // meters and anything else means feet. A non-numeric stored value makes `toInt` throw.
        val unitTypeIndex = preferences.getString("segmentUnitType", default)?.toInt() ?: 0
        val unitType = when(unitTypeIndex) {
                            0 -> "Auto"
                            1 -> "Meter"
                            else -> "Feet"
                        }
        // 0,Auto
        // 1,m
        // 2,ft
        val metric = if(unitTypeIndex == 0) {  getMetric() } else { unitTypeIndex != 2 }
        val metricStr = if(metric) { "Meter" } else { "Feet" }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("country", country)
        bundle.putString("language", languages[0])
        bundle.putLong("memory", freeMemory)
        bundle.putString("unit", unitType)
        bundle.putString("metric", metricStr)
        bundle.putBoolean("lowMemory", lowMemory)
        firebaseAnalytics.logEvent("Preference", bundle)

        FirebaseCrashlytics.getInstance().log("Preference")
        FirebaseCrashlytics.getInstance().setCustomKey("country", country)
        FirebaseCrashlytics.getInstance().setCustomKey("language", languages[0])
        FirebaseCrashlytics.getInstance().setCustomKey("memory", freeMemory)
        FirebaseCrashlytics.getInstance().setCustomKey("unitType", unitType)
        FirebaseCrashlytics.getInstance().setCustomKey("metric", metricStr)
        FirebaseCrashlytics.getInstance().setCustomKey("lowMemory", lowMemory)
        // The remote threshold is compared in MiB. Either a low value or the system's lowMemory
        // flag records a non-fatal exception, but only the threshold shows the warning dialog.
        val memoryThreshold = RemoteConfig.getLong("low_memory")
        if(freeMemory < memoryThreshold || lowMemory) {
            val ex = RuntimeException("low memory")
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
        if(freeMemory < memoryThreshold) {
            AlertDialog.Builder(this, R.style.ARYamaAlertDialog)
                .setTitle(R.string.alertMemory)
                .setMessage(R.string.list_area)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                }
                .create()
                .show()
        }

        // After recreation the FragmentManager has already restored the fragment under "MAIN", so
        // it is reused instead of adding a second copy.
        val fragment = supportFragmentManager.findFragmentByTag("MAIN")
        if(fragment == null) {
            yamaFragment = ARYamaNaviFragment(yamaIntent)
        } else {
            yamaFragment = fragment as ARYamaNaviFragment
        }
        // Only a fresh start adds the fragment. On restore, if the native side reports a new
        // process, the back stack saved by `onSaveInstanceState` is trimmed: a SUBLIST top pops
        // one entry and a DETAIL top pops everything.
        if(savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainerView, yamaFragment!!, "MAIN")
                .commit();
        } else {
            if(isNewProcessCpp()) {
                var fragmentTag = savedInstanceState.getString("FRAGMENTTAG")
                if(fragmentTag == null) {
                    fragmentTag = "NODATA"
                }
                if (fragmentTag == "SUBLIST") {
                    supportFragmentManager.popBackStack()
                }
                if (fragmentTag == "DETAIL") {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        window.decorView.setBackgroundColor(Color.BLACK)

        appUpdateManager = AppUpdateManagerFactory.create(this)
        // DOWNLOADED may be reported off the main thread, so the install prompt is posted to the
        // main looper. INSTALLED removes the listener because no further states are needed.
        installStateUpdatedListener = InstallStateUpdatedListener { installState ->
            val status  = installState.installStatus()
            when (status) {
                InstallStatus.DOWNLOADED -> {
                    DebugLog.logDebug("Downloaded")
                    Handler(Looper.getMainLooper()).post {
                        popupSnackbarForCompleteUpdate()
                    }
                }
                InstallStatus.INSTALLED -> {
                    DebugLog.logDebug("Installed")
                    appUpdateManager.unregisterListener(installStateUpdatedListener)
                }
                else -> DebugLog.logDebug("installStatus = " + installState.installStatus())
            }
        }
        appUpdateManager.registerListener(installStateUpdatedListener);

        // Sensors are chosen and registered once per `onCreate`. Each back stack change is
        // forwarded to the top fragment only when it is an ExListFragment.
        startSensor()
        supportFragmentManager.addOnBackStackChangedListener {
            val topFragment = supportFragmentManager.fragments.lastOrNull() as? ExListFragment
            topFragment?.backStackChanged()
        }
    }

    /**
     * This overload runs only for activities that use persistable state; it just logs and is not
     * part of the normal creation path above.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        DebugLog.logWarning("LifeCycle Activity onCreate")
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    @Throws(
        android.content.pm.PackageManager.NameNotFoundException::class
    )
    /**
     * Runs its body only while no "AnalyticsConsent" key exists. An `oldVersion` of 0 or more,
     * read earlier by `setPreference()`, grants all four consent types. `newVersion` is then
     * stored so the block never runs again. If `setPreference()` has not run, both values are -1
     * and only -1 is stored. `getPackageInfo` can throw NameNotFoundException.
     */
    fun updateInfo() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        packageManager.getPackageInfo(packageName,  android.content.pm.PackageManager.GET_META_DATA)
        if(preferences.contains("AnalyticsConsent") == false) {
            if (oldVersion >= 0) {
                Firebase.analytics.setConsent {
                    analyticsStorage = FirebaseAnalytics.ConsentStatus.GRANTED
                    adStorage = FirebaseAnalytics.ConsentStatus.GRANTED
                    adUserData = FirebaseAnalytics.ConsentStatus.GRANTED
                    adPersonalization = FirebaseAnalytics.ConsentStatus.GRANTED
                }
            }
            preferences.edit().putInt("AnalyticsConsent", newVersion).apply()
        }
    }

    /**
     * Records the default in `defaults` and writes it to storage only if the key is absent and the
     * value is a String; other types live only in the map.
     */
    private fun setDefaultPreference(name : String, default : Any) {
        ARYamaNaviActivity.defaults[name] = default;
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (!preferences.contains(name)) {
            val editor = preferences.edit()
            when (default) {
                is String -> editor.putString(name, default)
                else -> Unit
            }
            editor.apply()
        }
    }
    private var oldVersion : Int = -1
    private var newVersion : Int = -1
    /**
     * `oldVersion` is read before the "version" key is overwritten, so it holds what the previous
     * launch stored. The API 28 split exists because `longVersionCode` replaced `versionCode`
     * there.
     */
    fun setPreference() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val packageInfo = packageManager.getPackageInfo(packageName,  android.content.pm.PackageManager.GET_META_DATA)
        this.oldVersion = preferences.getInt("version", -1)
        this.newVersion = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode;
        }
        val editor = preferences.edit()
        editor.putInt("version", 1).apply();
        // Migrates the old three-way notification segment into three switches, once only, while
        // the ISS switch is still absent. "1" enables ISS only, "2" enables ISS, CSS and HST, and
        // any other value leaves all three off.
        if(preferences.contains("segmentARSatelliteNotification") && preferences.contains("swSatelliteNotificationISS") == false) {
            val value = preferences.getString("segmentARSatelliteNotification", "")
            val iss = (value == "1") || (value == "2")
            val css = value == "2"
            val hst = value == "2"
            preferences.edit().putBoolean("swSatelliteNotificationISS", iss).apply()
            preferences.edit().putBoolean("swSatelliteNotificationCSS", css).apply()
            preferences.edit().putBoolean("swSatelliteNotificationHST", hst).apply()
        }
        // Migrates the old font-size segment into a percent-style slider value: "0" becomes 90,
        // "2" becomes 110, "3" becomes 130 and anything else becomes 100.
        if(preferences.contains("segmentFontSize") && preferences.contains("sliderFontScale") == false) {
            val valueS = preferences.getString("segmentFontSize", "")
            val value = when(valueS) {
                "0" -> 90.0f
                "2" -> 110.0f
                "3" -> 130.0f
                else -> 100.0f
            }
            preferences.edit().putFloat("sliderFontScale", value).apply()
        }
        // Any stored scale above 10 is taken as a percentage and converted to a factor. For
        // example, 110 becomes 1.1, while 1.0 is left as is.
        var value = preferences.getFloat("sliderFontScale", 1.0f)
        if(value > 10.0f) {
            preferences.edit().putFloat("sliderFontScale", value / 100.0f).apply()
        }
        // Pushes every known default key, in XML order, to native code and the main fragment.
        for (key in defaults.keys) {
            setPreference(preferences, key)
        }
    }
    /**
     * Routes one key to its consumer. FoV and AR-delay sliders also update the fragment filter
     * sliders, and they still reach native code through the "slider" prefix below. The unit
     * setting is resolved to metric or imperial first. Keys not in `defaults` are ignored. Segment
     * values are parsed as integers, so a non-numeric stored string throws.
     */
    fun setPreference(preferences : SharedPreferences, key : String) {
        if(key == "sliderFoV") {
            val default = defaults["sliderFoV"] as Float
            val value = preferences.getFloat("sliderFoV", default)
            yamaFragment?.setFilterSliderValue(ARYamaNaviFragment.FilterType.kAdjustFieldOfView, value)
        }
        if(key == "sliderARDelay") {
            val default = defaults["sliderARDelay"] as Float
            val value = preferences.getFloat("sliderARDelay", default)
            yamaFragment?.setFilterSliderValue(ARYamaNaviFragment.FilterType.kAdjustARDelay, value)
        }
        if(key == "segmentUnitType") {
            val default = defaults[key] as String
            var value = preferences.getString(key, default)
            val unitType = if(value != null) { Integer.parseInt(value) } else { 0 }
            // 0,Auto
            // 1,m
            // 2,ft
            val bMetric = if(unitType == 0) { getMetric() } else { unitType != 2 }
            // Native code receives 0 for metric and 1 for imperial, not the stored index. For
            // example, stored "2" sends 1, and "0" on a US locale also sends 1.
            setIntPreferenceCpp(key, if(bMetric) { 0 } else { 1 })
        } else {
            if(defaults.containsKey(key)) {
                if(key.startsWith("slider")) {
                    val default = defaults[key] as Float
                    val value = preferences.getFloat(key, default)
                    setFloatPreferenceCpp(key, value);
                }
                if(key.startsWith("segment")) {
                    val default = defaults[key] as String
                    val valueS = preferences.getString(key, default)
                    val value = if(valueS == null) { defaults[key] as String } else { valueS }
                    val intValue = Integer.parseInt(value)
                    setIntPreferenceCpp(key, intValue);
                }
                if(key.startsWith("sw")) {
                    val default = defaults[key] as Boolean
                    val value = preferences.getBoolean(key, default)
                    setBoolPreferenceCpp(key, value);
                }
            }
        }
    }
    /**
     * Loads the defaults of the root settings XML and its nested screens. For UI languages other
     * than the three listed, two segment defaults are overridden. The check compares the app's own
     * localized language-name string.
     */
    private fun setDefaultPreference() {
        val mainResID = R.xml.setting

        setDefaultPreferenceSub(mainResID)
        val language = resources.getString(R.string.value_language);

        if (!(language == "日本語" || language == "中文" || language == "繁体字")) {
            setDefaultPreference("segmentLabelAngle", "0")
            setDefaultPreference("segmentHeightLabel", "1")
        }
    }
    /**
     * Walks the XML pull events. For tags ending in Slider, Segment or Switch Preference it reads
     * `key` and `defaultValue`; the value type follows the tag suffix: Float with a 0 fallback,
     * the raw String, or Boolean with a true fallback. An entry is stored only when both
     * attributes are present. A ".Preference" tag whose `fragment` attribute starts with "@" has
     * the rest parsed as a decimal resource id, and that XML is walked recursively.
     */
    private fun setDefaultPreferenceSub(resID : Int) {
        val xml = resources.getXml(resID)
        var eventType = xml.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                val name: String = xml.name
                var check =
                    name.endsWith("SliderPreference") || name.endsWith("SegmentPreference") || name.endsWith(
                        "SwitchPreference"
                    ) || name.endsWith("SwitchPreferenceCompat")
                if (check) {
                    var preference_id: String? = null
                    var defaultValue : Any? = null
                    val count = xml.attributeCount
                    for (i in 0 until count) {
                        val attrName = xml.getAttributeName(i)
                        if (attrName == "key") {
                            preference_id = xml.getAttributeValue(i)
                        }
                        if (attrName == "defaultValue") {
                            if (xml.name.endsWith("SliderPreference")) {
                                defaultValue = xml.getAttributeFloatValue(i, 0.00f);
                            }
                            if (xml.name.endsWith("SegmentPreference")) {
                                defaultValue = xml.getAttributeValue(i)
                            }
                            if (xml.name.endsWith("SwitchPreference") || xml.name.endsWith("SwitchPreferenceCompat")
                            ) {
                                defaultValue = xml.getAttributeBooleanValue(i, true);
                            }
                        }
                    }
                    // Repeated keys, whether across nested screens or within one file, keep the
                    // last value read.
                    if (preference_id != null && defaultValue != null) {
                        defaults[preference_id] = defaultValue;
                    }
                }
                if (xml.name.endsWith(".Preference")) {
                    DebugLog.logWarning("Preferencefragment:" + xml.namespace)
                    val count = xml.attributeCount
                    for (i in 0 until count) {
                        val attrName = xml.getAttributeName(i);
                        if (attrName == "fragment") {
                            val attrValue = xml.getAttributeValue(i)
                            if (attrValue != null && attrValue.startsWith("@")) {
                                val intValueS = attrValue.substring(1)
                                setDefaultPreferenceSub(
                                    Integer.parseInt(
                                        intValueS
                                    )
                                )
                            }
                        }
                    }
                }
            }
            eventType = xml.next()
        }
        // Each recursive call closes its own parser once it reaches END_DOCUMENT.
        xml.close()
    }
    /**
     * Mirrors `setDefaultPreferenceSub`, but for each key it deletes the stored value and
     * immediately re-pushes it through `setPreference`. Native code and the fragment therefore
     * receive the default, since every getter now falls back to `defaults`. It recurses into
     * referenced screens the same way.
     */
    fun resetDefaultPreference(resID: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val xml = resources.getXml(resID)
        var eventType = xml.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                val name: String = xml.name
                if (name.endsWith("SliderPreference") || name.endsWith("SegmentPreference") || name.endsWith(
                        "SwitchPreference"
                    ) || name.endsWith("SwitchPreferenceCompat")
                ) {
                    val count = xml.attributeCount
                    var preference_id: String? = null
                    for (i in 0 until count) {
                        val attrName = xml.getAttributeName(i)
                        if (attrName == "key") {
                            preference_id = xml.getAttributeValue(i)
                            if(preferences.contains(preference_id)) {
                                preferences.edit().remove(preference_id).apply();
                            }
                            setPreference(preferences!!, preference_id!!)
                        }
                    }
                }
                if (xml.name.endsWith(".Preference")) {
                    DebugLog.logWarning("Preferencefragment:" + xml.namespace)
                    val count = xml.attributeCount
                    for (i in 0 until count) {
                        val attrName = xml.getAttributeName(i);
                        if (attrName == "fragment") {
                            val attrValue = xml.getAttributeValue(i);
                            if (attrValue != null && attrValue.startsWith("@")) {
                                val intValueS = attrValue.substring(1);
                                resetDefaultPreference(Integer.parseInt(intValueS))
                            }
                        }
                    }
                }
            }
            eventType = xml.next()
        }
        xml.close()
    }
    /**
     * Shown once a flexible update has finished downloading. OK calls `completeUpdate`, which lets
     * Play install the update and restart the app; Cancel just closes the dialog.
     */
    fun popupSnackbarForCompleteUpdate() {
        AlertDialog.Builder(this, R.style.ARYamaAlertDialog)
            .setMessage(resources.getString(R.string.update))
            .setNegativeButton(R.string.cancel) { dialog, which ->
            }
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                appUpdateManager.completeUpdate()
            }
            .create()
            .show()
    }

    /**
     * The main fragment handles any intent that reaches the already running activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        yamaFragment?.onNewIntent(intent);
    }

    override fun onStart() {
        super.onStart()
        DebugLog.logWarning("LifeCycle Activity onStart")
        onStartCpp()
    }

    /**
     * These native methods come from "native-lib", which the companion `init` loads before any of
     * them can be called.
     */
    external fun setNotificationCpp(url: String, names: Array<String> = arrayOf())

    private external fun onStartCpp()

    private external fun setStartAnimeCpp();

    private external fun setSensorModeCpp(mode: Int)

    private external fun calcStarsCpp()

    private external fun isNewProcessCpp() : Boolean

    private external fun setIntPreferenceCpp(name: String, value: Int);

    private external fun setFloatPreferenceCpp(name: String, value: Float);

    private external fun setBoolPreferenceCpp(name: String, value: Boolean);

    private external fun setGyroCpp(alpha: Float, beta: Float, gamma: Float, delta: Float,
                                  timestamp:Long, resume: Boolean);

    private external fun startGyroModeCameraDeniedCpp()

    private external fun startGyroModeCameraGrantedCpp()

    /**
     * Called on every resume. The first query prompts again if an update was already downloaded.
     * The second starts a flexible update at most once per process, only when more than three days
     * have passed since the stored check time and Play reports the update as at least three days
     * stale.
     */
    private fun start() {
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
        }
        val appUpdateCheckTask = appUpdateManager.getAppUpdateInfo()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val sinceLastCheck = System.currentTimeMillis() - preferences.getLong("updateCheckTime", 0L)
        // 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms, which is three days. The Long factors keep the
        // product from overflowing.
        if (checkUpdateF == false && sinceLastCheck > 1000L * 60L * 60L * 24L * 3L) {
            checkUpdateF = true;
            appUpdateCheckTask.addOnSuccessListener { appUpdateInfo ->
                appUpdateInfo.installStatus()
                val availability = appUpdateInfo.updateAvailability()
                if (availability == UpdateAvailability.UPDATE_AVAILABLE) {
                    val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
                    if (stalenessDays != null && stalenessDays >= 3 && appUpdateInfo.isUpdateTypeAllowed(
                            AppUpdateType.FLEXIBLE
                        )
                    ) {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            this,
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE),
                            REQUEST_UPDATE_CODE
                        )
                        // The check time is written only when a flow is actually started, so a
                        // check that finds nothing leaves the three-day window open for the next
                        // process.
                        val editor = preferences.edit()
                        editor.putLong("updateCheckTime", System.currentTimeMillis()).apply();
                    }
                }
            }
        }
    }

    /**
     * Bit flags for `sensorMode` and the enumerated `sensorType`. For example, rotation vector
     * plus gyroscope gives 128 | 1 = 129, and -1 means no usable orientation sensor.
     */
    private lateinit var sensorManager : SensorManager;
    private var sensorGameRotationVector : Sensor?= null;
    private var sensorcheck : Int = 0;
    /**
     * These gates decide which sensors `startSensor` may register; all of them start true.
     */
    private var gyrosensorcheck : Boolean = true;
    private var magneticfieldcheck : Boolean = true;
    private var gamevectorcheck : Boolean = true;
    private var rotatevectorcheck : Boolean = true;
    private var sensorMode = 0;
    private val SensorTypeGyroscope = 1;
    private val SensorTypeGravity = 2;
    private val SensorTypeAccelerometer = 4;
    private val SensorTypeGameRotationVector = 8;
    private val SensorTypeMagneticField = 16;
    private val SensorTypeGeomagneticRotationVector = 32;
    private val SensorTypeRotationVector = 128;

    /**
     * Gravity and north state for `applyNorth`. `north` is a heading in radians, applied as a
     * rotation about Z; the `old` values detect a meaningful change.
     */
    private var oldgravity = Vector3f(0.0f,0.0f,1.0f)
    private var acceler = Vector3f(0.0f,0.0f,1.0f)
    private var gravity = Vector3f(0.0f,0.0f,1.0f)
    private var north = 0.0f
    private var oldnorth = 0.0f

    /**
     * The most recent orientation published by `gyroSensorChangeListener`.
     */
    var dquat = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)

    // Stores the latest orientation and passes it to the native side
    private val gyroSensorChangeListener: (Quat4f, Long) -> Unit = { quat, timeStampNano ->
        dquat = quat
        val fragment = yamaFragment
        if (fragment != null && !fragment.onActivityF) {
            // Native code is skipped while the fragment's `onActivityF` is set, although `dquat`
            // is still updated. The quaternion goes out in w, x, y, z order, and the last argument
            // carries `useCompass`.
            setGyroCpp(quat.w, quat.x, quat.y, quat.z, timeStampNano, useCompass)
        }
    }
    /**
     * Number of upcoming sensor updates to discard after a (re)start. It is set to 5 by sensor
     * changes and to 10 on resume, is raised by invalid rotation vectors, and is decremented by
     * rotation-vector events and `applyNorth`. While it is above zero no orientation is published.
     */
    private var sensorResetWait = 0;
    /**
     * Makes the sensor analytics event fire once per activity instance.
     */
    private var sensorModeSended = false;
    private var useCompass = true
    /**
     * Holds `useCompass` from the previous rotation-vector event. The game-rotation inversion
     * check therefore runs only on the first game-rotation event after the compass is switched
     * off.
     */
    private var useCompassBak = true
    /**
     * Builds a fixed forward-facing orientation. It turns -90° about Y for each screen-rotation
     * step (0–3), then multiplies by a quarter turn about X. For example, rotation 1 gives -π/2
     * about Y. `display!!` assumes the activity is attached to a display on API 31+.
     */
    fun getFrontQuat() : Quat4f {
        val rotation : Int
        if (Build.VERSION.SDK_INT > 30) {
            rotation = display!!.rotation
        } else {
            // Old Device
            rotation = windowManager.defaultDisplay.rotation
        }
        val quatRot = Quat4f();
        quatRot.set(AxisAngle4f(0.0f, 1.0f, 0.0f, rotation * -0.5f * PI.toFloat()));
        val quatRot2 = Quat4f();
        quatRot2.set(AxisAngle4f(-1.0f, 0.0f, 0.0f, (-PI / 2.0).toFloat()));
        quatRot.mul(quatRot2);

        return quatRot
    }
    private fun setOrientationQuaternionAndMatrix(dq : Quat4f, timeStampNano : Long) {
        // (x, y, z, -w) is the negated conjugate of the input, which is the same rotation as its
        // inverse. This converts the sensor convention used in `onSensorChanged`. The stored copy
        // is updated even when nothing is published.
        correctedQuaternion.set(dq.x, dq.y, dq.z, -dq.w)
        if(sensorResetWait > 0) {
            return;
        }
        if(magSensorResetF && (sensorMode and SensorTypeMagneticField) != 0) {
            return;
        }

        // Prepends the heading as a rotation about Z. For example, north = π/2 gives (0, 0,
        // 0.7071, 0.7071), a 90° turn.
        val quat = Quat4f(0.0f, 0.0f, Math.sin(north / 2.0).toFloat(), Math.cos(north  / 2.0).toFloat())
        quat.mul(correctedQuaternion)
        gyroSensorChangeListener(quat, timeStampNano);
    }

    /**
     * Time of the previous gyroscope event in nanoseconds. Zero means no earlier sample, so the
     * first gyroscope event only records its time.
     */
    private var timestamp: Long = 0
    /**
     * Set by `applyNorth` while the reset countdown runs and cleared by the next magnetometer
     * event once the countdown is zero. While it is set in magnetometer mode, no orientation is
     * published, and the next north estimate restarts from the raw reading.
     */
    private var magSensorResetF = false
    /**
     * Without magnetometer mode, `north` drifts slowly toward a heading derived from gravity, but
     * only when the tilt angle atan2(x, z) exceeds 15°. The second half publishes a tilt-only
     * orientation whenever gravity or north changes by more than 0.01°.
     */
    private fun applyNorth() {
        if ((sensorMode and SensorTypeMagneticField) == 0) {
            if (abs(atan2(gravity.x.toDouble(), gravity.z.toDouble()).toFloat()) > (PI / 12.0).toFloat()) {
                val n = atan2(gravity.x.toDouble(), gravity.y.toDouble()).toFloat()
                val rotation : Int;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    rotation = display?.rotation ?: 0
                } else {
                    @Suppress("DEPRECATION")
                    rotation = windowManager.defaultDisplay.rotation
                }
                // Subtracts 90° per screen-rotation step, shifts by 2π, and folds values at or
                // above π down by 2π, so small left and right deviations have opposite signs.
                var n2 = ((n - rotation * (PI / 2.0).toFloat()) + (PI * 2.0).toFloat()) % (PI * 2.0).toFloat()
                if (n2 >= PI.toFloat()) {
                    n2 -= (PI * 2.0).toFloat()
                }

                // Uses a ±0.1 rad dead zone, then moves `north` by 1/50 of the excess per update.
                // For example, n2 = 0.6 adds 0.01 rad; n2 = 0.05 changes nothing.
                if (n2 < -0.1f) {
                    north += (n2 + 0.1f) / 50
                }
                if (n2 > 0.1f) {
                    north += (n2 - 0.1f) / 50
                }
            }
        }
        // 0.01 degree thresholds for gravity and north changes
        if (oldgravity.angle(gravity) > (PI / 18000.0).toFloat() || abs(north - oldnorth) > (PI / 18000.0).toFloat()) {
            // Stores references rather than copies. This holds because `gravity` is replaced with
            // a new vector on each sensor event rather than mutated.
            oldgravity = gravity
            oldnorth = north
            val geomagnetic = FloatArray(4)
            val gravityValues = FloatArray(4)
            val fixedVector = Vector3f(0.0f, 0.0f, -1.0f)
            fixedVector.get(geomagnetic)
            gravity.get(gravityValues)
            val rotationMatrix = FloatArray(16)
            val inclinationMatrix = FloatArray(16)

            // Only the first three entries of each four-element array are filled and used. The
            // constant (0, 0, -1) stands in for the geomagnetic vector, so the result encodes tilt
            // only.
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, geomagnetic)

            val matrix = Matrix4f(rotationMatrix)
            val tilt = Quat4f();
            matrix.get(tilt);
            // A NaN quaternion is never published; it is reported as a non-fatal together with the
            // gravity that produced it.
            if(tilt.x.isNaN() || tilt.y.isNaN() || tilt.z.isNaN() || tilt.w.isNaN()) {
                DebugLog.logWarning("Nan[gravity]: $gravity")
                val ex = RuntimeException("Invalid value found in quaternion")
                FirebaseCrashlytics.getInstance().recordException(ex)
            } else {
                // Saved even during the reset countdown, because the magnetometer branch uses it
                // to rotate raw field readings into the world frame.
                quaternionForCalcNorth = tilt;
                if(sensorResetWait > 0) {
                    sensorResetWait--
                    magSensorResetF = true;
                    return;
                }
                if(magSensorResetF && (sensorMode and SensorTypeMagneticField) != 0) {
                    return;
                }
                val northQ = Quat4f(0.0f, 0.0f, Math.sin(north  / 2.0).toFloat(), Math.cos(north  / 2.0).toFloat())
                val orientation = QuaternionUtil.multiply(northQ, tilt)
                gyroSensorChangeListener(orientation, 0L)
            }
        }
    }
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        // Each sensor type updates its own state. Orientation is published only through
        // `setOrientationQuaternionAndMatrix`, `applyNorth` or the fixed front orientation.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // A simple low-pass filter. If the new direction differs from the estimate by more
                // than 0.4 rad (about 23°), the estimate jumps to it; otherwise it adds the new
                // vector weighted by twice the angle. For example, an angle of 0.1 adds 0.2 × vec
                // before renormalising. A vector without positive length leaves the angle at 1.0,
                // forcing a jump.
                val vec = Vector3f(event.values)
                vec.normalize()
                var angle = 1.0
                if (vec.length() > 0.0f) {
                    angle = acceler.angle(vec).toDouble()
                }
                if (angle > 0.4) {
                    acceler = vec
                } else {
                    acceler = VectorUtil.add(acceler, VectorUtil.scale(VectorUtil.scale(vec, angle), 2.0))
                }
                acceler.normalize()
                gravity = acceler
                applyNorth();
            }
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                if (timestamp != 0L) {
                    // Integrates angular velocity over the elapsed time. Nanoseconds become
                    // seconds, the axis is normalised when the speed exceeds EPSILON, and the
                    // half-angle θ/2 = |ω|·dT/2 builds the delta quaternion.
                    val dT = (event.timestamp - timestamp) * NS2S
                    var omegaX = event.values[0]
                    var omegaY = event.values[1]
                    var omegaZ = event.values[2]
                    val omegaMagnitude = sqrt((omegaX * omegaX + omegaY * omegaY + omegaZ * omegaZ).toDouble());
                    gyroscopeRotationVelocity = omegaMagnitude;
                    if (omegaMagnitude > EPSILON) {
                        omegaX /= omegaMagnitude.toFloat();
                        omegaY /= omegaMagnitude.toFloat();
                        omegaZ /= omegaMagnitude.toFloat();
                    }
                    val thetaOverTwo = omegaMagnitude * dT / 2.0f;
                    val sinThetaOverTwo = sin(thetaOverTwo);
                    val cosThetaOverTwo = cos(thetaOverTwo);
                    deltaQuaternion.setX((omegaX * sinThetaOverTwo).toFloat());
                    deltaQuaternion.setY((omegaY * sinThetaOverTwo).toFloat());
                    deltaQuaternion.setZ((sinThetaOverTwo * omegaZ).toFloat());
                    // w is negated to match the (x, y, z, -w) form in which `quatRotationVector`
                    // is kept, so the two can be compared and blended directly.
                    deltaQuaternion.setW(-cosThetaOverTwo.toFloat());
                    // Pre-multiplies the step onto the accumulated gyroscope orientation.
                    this.quatGyroscope.mul(deltaQuaternion, this.quatGyroscope);
                    val cosAngle = QuaternionUtil.dot(quatGyroscope, quatRotationVector);

                    // The quaternion dot product is cos(Δ/2). Below 0.85 (Δ ≈ 64°) the gyroscope
                    // estimate is published unblended. Below 0.65 (Δ ≈ 99°) a panic is also
                    // counted. Otherwise it moves 0.5% toward the rotation vector, which corrects
                    // drift slowly, and the panic count resets.
                    if(abs(cosAngle) < OUTLIER_THRESHOLD) {
                        if(abs(cosAngle) < OUTLIER_PANIC_THRESHOLD)  {
                            panicCounter++;
                        }
                        setOrientationQuaternionAndMatrix(quatGyroscope, event.timestamp)
                    } else {
                        interpolatedQuaternion.set(quatGyroscope);
                        QuaternionUtil.interpolate(interpolatedQuaternion, DIRECT_INTERPOLATION_WEIGHT, quatRotationVector)
                        setOrientationQuaternionAndMatrix(interpolatedQuaternion, event.timestamp)
                        quatGyroscope.set(interpolatedQuaternion)
                        panicCounter = 0;
                    }

                    // Snaps to the rotation vector after more than 60 panics in a row, or while a
                    // post-calibration reset count remains, but only when the device turns slower
                    // than 3 rad/s. Faster motion postpones the snap.
                    if(panicCounter > PANIC_THRESHOLD || gyroscopeResetCount > 0) {
                        val velocity = gyroscopeRotationVelocity;
                        if(velocity < 3 || gyroscopeResetCount > 0) {
                            setOrientationQuaternionAndMatrix(quatRotationVector, event.timestamp)
                            quatGyroscope.set(quatRotationVector)
                            panicCounter = 0;
                            gyroscopeResetCount--;
                        } else {
                            val message = "Panic reset delayed due to ongoing motion (user is still shaking the device). Gyroscope Velocity: %.2f > 3".format(velocity);
                        }
                    }
                }
                timestamp = event.timestamp
                return
            }
            Sensor.TYPE_GRAVITY -> {
                // A dedicated gravity sensor replaces the accelerometer filter, and its reading is
                // used unsmoothed.
                gravity = Vector3f(event.values)
                gravity.normalize()
                applyNorth();
                return
            }
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                // The compass rotation vector is always cached in `rvarray`. While the compass is
                // off, its events go no further, and the game rotation vector drives orientation.
                if(event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    rvarray = event.values.clone()
                    if(!useCompass) { return }
                }
                // `getQuaternionFromVector` writes w, x, y, z, which is reordered into Quat4f's x,
                // y, z, w.
                SensorManager.getQuaternionFromVector(temporaryQuaternion, event.values)
                var curAngle = Quat4f(temporaryQuaternion[1], temporaryQuaternion[2], temporaryQuaternion[3], temporaryQuaternion[0])
                // An exact identity quaternion is taken as an invalid reading; it extends the
                // reset countdown instead of being used.
                if(curAngle.w == 1.0f) {
                    DebugLog.logWarning("angle:[error] $curAngle")
                    sensorResetWait += 1
                    return;
                }

                // Consuming a countdown step also forces the gyroscope estimate to be re-seeded
                // from the next valid reading.
                if(sensorResetWait > 0) {
                    sensorResetWait--
                    positionInitialised = false;
                }

                if(!useCompass && event.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                    val body = this.rvarray
                    if(body != null) {
                        // Runs once per switch away from the compass. It combines the game
                        // orientation with the inverse of the last compass rotation vector and
                        // rotates the Z axis by the result. A negative z marks the game vector as
                        // inverted, and Crashlytics records the first inversion, repeated ones,
                        // and the recovery.
                        if(useCompassBak) {
                            SensorManager.getQuaternionFromVector(temporaryQuaternion, body)
                            val rotatedQuat = Quat4f(temporaryQuaternion[1], temporaryQuaternion[2], temporaryQuaternion[3], -temporaryQuaternion[0])
                            val qq0 = QuaternionUtil.multiply(curAngle, rotatedQuat)
                            val qq1 = QuaternionUtil.rotate(qq0, Vector3f(0.0f, 0.0f, 1.0f))
                            DebugLog.logWarning("qq0: ${qq0.x} ${qq0.y} ${qq0.z} ${qq0.w}   ${qq1.x} ${qq1.y} ${qq1.z}")
                            if(qq1.z < 0.0f) {
                                inverseGameRotationVectorCount++;
                                FirebaseCrashlytics.getInstance().log("Inverse Count $inverseGameRotationVectorCount  ${qq1.z}")
                                if(inverseGameRotationVectorF == false) {
                                    val exception = RuntimeException("Inverse Game Rotation Vector!!");
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                } else if(inverseGameRotationVectorCount >= 2) {
                                    val exception = RuntimeException("Inverse Game Rotation Vector!!!");
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                }
                                inverseGameRotationVectorF = true;
                            } else {
                                if(inverseGameRotationVectorF) {
                                    val exception = RuntimeException("Inverse Game Rotation Vector Resume!");
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                }
                                inverseGameRotationVectorF = false;
                                inverseGameRotationVectorCount = 0;
                            }
                        }
                        // While flagged as inverted, every game-rotation orientation is combined
                        // with a half turn built from π and the Z axis.
                        if (inverseGameRotationVectorF) {
                            val q = QuaternionUtil.fromAxisAngle(Quat4f(), PI.toFloat(), Vector3f(0.0f, 0.0f, 1.0f))
                            curAngle = QuaternionUtil.multiply(curAngle, q)
                        }
                    }
                }
                useCompassBak = useCompass

                quatRotationVector.set(curAngle.x, curAngle.y, curAngle.z, -curAngle.w)
                if(positionInitialised == false) {
                    quatGyroscope.set(quatRotationVector);
                    positionInitialised = true;
                }
                // The compass rotation vector uses the negated declination as its heading offset.
                // The game vector uses -π/2 when it is the primary sensor (no cached game sensor)
                // and 0 when it stands in for a switched-off compass.
                var newNorth = 0.0f
                if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    newNorth = -LocationManager.getDeclination();
                } else if(sensorGameRotationVector == null) {
                    newNorth = -PI.toFloat()/2.0f;
                }
                north = newNorth
                // When a gyroscope is registered, its branch publishes orientation; otherwise the
                // rotation vector is published directly.
                if ((sensorMode and SensorTypeGyroscope) == 0) {
                    setOrientationQuaternionAndMatrix(quatRotationVector, 0L)
                }
                return
            }
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                val oldMagSensorResetF = magSensorResetF;
                // Leaves the reset state only after the countdown has ended; `oldMagSensorResetF`
                // remembers whether this reading should restart the estimate.
                if(sensorResetWait == 0) {
                    magSensorResetF = false
                }

                val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainerView);
                if(fragment == yamaFragment) {
                    val time = Date().time;
                    // Only while the main fragment is on top: an accuracy of 0 or below with the
                    // compass in use opens the calibration dialog, provided none is showing and
                    // more than 5 s have passed since `calibrateTime`. Better accuracy closes it
                    // and restarts the timer.
                    if (event.accuracy <= 0 && useCompass == true) {
                        if (calibrateDialog == null && (time - calibrateTime) > 5000) {
                            compassCalibrateDialog(true);
                        }
                    } else {
                        if (calibrateDialog != null) {
                            compassCalibrateDialog(false);
                        }
                        calibrateTime = time;
                    }
                }
                // Outside magnetometer mode the field is used only for the calibration dialog.
                if ((sensorMode and SensorTypeMagneticField) == 0) {
                    return
                }
                // Rotating the raw field by the tilt quaternion yields a world-frame vector whose
                // horizontal direction gives the heading.
                val nowVec = QuaternionUtil.rotate(quaternionForCalcNorth, Vector3f(event.values))
                nowVec.normalize();
                if(oldMagSensorResetF) {
                    avnorthvec = nowVec;
                } else {
                    // Smooths like the accelerometer filter, but with a 0.1 rad jump threshold and
                    // the new reading weighted by the angle itself.
                    val angle = if (avnorthvec.length() > 0.0f) {
                        avnorthvec.angle(nowVec).toDouble()
                    } else {
                        1.0
                    }
                    if (angle > 0.1) {
                        avnorthvec = nowVec
                    } else {
                        avnorthvec = VectorUtil.add(avnorthvec, VectorUtil.scale(nowVec, angle));
                    }
                }

                if (avnorthvec.length() > 0.0f) {
                    avnorthvec.normalize()
                    // Heading from the smoothed vector minus declination. For example, (1, 0, 0)
                    // gives atan2(1, 0) = π/2 before the correction.
                    north = (atan2(avnorthvec.x.toDouble(), avnorthvec.y.toDouble()).toFloat() - LocationManager.getDeclination())
                }
                return
            }
            else -> return
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Once the magnetometer becomes better than unreliable, the next 200 gyroscope events snap
        // to the rotation vector, pulling any drift onto the refreshed heading.
        if(sensor != null && sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            if(accuracy > SensorManager.SENSOR_STATUS_UNRELIABLE) {
                gyroscopeResetCount = 200;
            }
        }
    }
    override fun onPause() {
        super.onPause()
        DebugLog.logWarning("LifeCycle Activity onPause");
        toast?.cancel()
    }
    override fun onRestart() {
        super.onRestart()

    }
    /**
     * Update checks run on each resume, and the first ten countdown-decrementing sensor updates
     * afterwards are discarded.
     */
    override fun onResume() {
        super.onResume()
        DebugLog.logWarning("LifeCycle Activity onResume")
        start()
        sensorResetWait = 10;
    }
    override fun onResumeFragments() {
        super.onResumeFragments()

    }
    /**
     * Unregisters every sensor this activity registered, closes a pending calibration dialog and
     * removes the install listener.
     */
    override fun onDestroy() {
        DebugLog.logWarning("LifeCycle Activity onDestroy")
        super.onDestroy()
        sensorManager.unregisterListener(this)
        calibrateDialog?.cancel();
        calibrateDialog = null
        appUpdateManager.unregisterListener(installStateUpdatedListener)
    }

    /**
     * Pushes the location and follow mode from either map fragment. Follow starts here only when
     * no main fragment instance exists and `imu` is true.
     */
    override fun onMapFragmentSetLocationEvent(
        location: Location,
        imu: Boolean
    ) {
        ARYama.instance.setLocation(location)
        LocationManager.setFollow(imu)
        val fragment = ARYamaNaviFragment.instance
        if(fragment == null && imu == true) {
            ARYama.startFollowLocation()
        }
    }

    /**
     * Returns the system's current memory snapshot, with byte counts and the lowMemory flag.
     */
    private fun getAvailableMemory(): ActivityManager.MemoryInfo {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    /**
     * Runs the native calculation on the IO dispatcher within the activity's lifecycle scope, so
     * the UI thread never blocks on it.
     */
    private fun startCalcStars() {
        lifecycleScope.launch(Dispatchers.IO) {
            calcStarsCpp()
        }
    }
    /**
     * Draws edge to edge and hides the system bars. A swipe shows them transiently. Each call
     * installs a new insets listener in place of the previous one.
     */
    fun fullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        window.statusBarColor = Color.TRANSPARENT;
        window.navigationBarColor = Color.BLACK;
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE

        // The container's bottom margin follows the system bar inset. While the main fragment is
        // shown, the navigation bar is hidden again on its scope 2 s later and the margin zeroed
        // (DelayedMarginReset). Any previous pending hide is cancelled
        // first, so only one stays queued.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
            DebugLog.logWarning("WindowInsetsListener")
            val spaceView = findViewById<View>(R.id.container)
            val bottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val paramsContainer = (spaceView.getLayoutParams()) as ConstraintLayout.LayoutParams
            paramsContainer.bottomMargin = bottom
            if(yamaFragment != null && supportFragmentManager.findFragmentById(R.id.fragmentContainerView) == yamaFragment) {
                DebugLog.logWarning("WindowInsetsListener 2")
                job?.cancel()
                job = yamaFragment?.let { fragment ->
                    fragment.lifecycleScope.launch {
                        DelayedMarginReset(windowInsetsController, paramsContainer).resetMargin()
                    }
                }
            } else {
                // Any other fragment on top keeps the system bars visible.
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            }
            // Passes the insets on to the decor view's default handling and returns its result.
            val result = view.onApplyWindowInsets(windowInsets.toWindowInsets())
            WindowInsetsCompat.toWindowInsetsCompat(result)
        }
    }
    /**
     * Full-screen mode is reapplied on focus changes only while the main fragment is on top.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(yamaFragment == null ||
            supportFragmentManager.findFragmentById(R.id.fragmentContainerView) != yamaFragment) {
            return
        }
        fullScreen();
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // The main fragment gets first claim on touches while it is on top; it falls back to the
        // default handling when it returns false.
        if (yamaFragment != null && supportFragmentManager.findFragmentById(R.id.fragmentContainerView) == yamaFragment) {
            if (yamaFragment!!.onTouchEvent(event)) {
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The saved country and the current fragment's tag ("" when there is none) are what `onCreate`
     * reads back as "country" and "FRAGMENTTAG".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("country", country);
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainerView)
        val fragmentTag = fragment?.tag ?: ""
        outState.putString("FRAGMENTTAG", fragmentTag)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun showViolationName(violation: Violation) {
    }

    // Popup shown when a permission was denied
    private fun permissionDialog(
        permission: String, @StringRes text : Int, ignorefunc: () -> Unit = { }, multiRequest : Boolean = false) {

        // The dialog can't be dismissed by tapping outside. "Yes" runs `ignorefunc`, and
        // "Settings" opens this app's details page.
        val activity = this;
        AlertDialog.Builder(this, R.style.ARYamaAlertDialog)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(R.string.calibrate_dialog_yes) { dialog, which ->
                ignorefunc();
                // With `multiRequest`, removing the permission from `requestPermissionF` lets
                // `checkPermission` ask the system again later.
                if(multiRequest) {
                    requestPermissionF.remove(permission);
                }
            }
            .setNeutralButton(R.string.Settings) {dialog, which ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()))
                activity.startActivity(intent)
                if(multiRequest) {
                    requestPermissionF.remove(permission);
                }
                }
            .create()
            .show()
    }
    /**
     * Permissions already requested in this activity instance. `checkPermission` asks for each one
     * at most once until it is removed here.
     */
    private var requestPermissionF: MutableList<String> = ArrayList()

    /**
     * Returns true below API 23 or when granted. A permission already requested returns
     * `singleRequest`, so callers passing true proceed anyway. Otherwise it records the
     * permission, launches the request and returns false, and the launcher callback handles the
     * answer. For example, a first camera check returns false and prompts, and a repeat check also
     * returns false without prompting.
     */
    private fun checkPermission(permission : String, text: Int, launcher : ActivityResultLauncher<String>, singleRequest : Boolean = false) : Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            permission) == PackageManager.PERMISSION_GRANTED

        if(granted) {
            return true
        }
        if(requestPermissionF.contains(permission)) {
            return singleRequest
        }
        requestPermissionF.add(permission);
        shouldShowRequestPermissionRationale(permission)
        launcher.launch(permission)
        return false
    }

    fun checkMediaLocationPermission() {
        if(Build.VERSION.SDK_INT < 29) {
            return
        }
        // Forgets any earlier request so the media-location permission is asked again, but only
        // once read-storage access has been granted.
        requestPermissionF.remove("android.permission.ACCESS_MEDIA_LOCATION");
        val haspermission = ContextCompat.checkSelfPermission(
            this,
            "android.permission.READ_EXTERNAL_STORAGE"
        ) == PackageManager.PERMISSION_GRANTED

        if(!haspermission) {
            return
        }
        checkPermission(android.Manifest.permission.ACCESS_MEDIA_LOCATION,
            R.string.alertReadStorageRequest,
            requestMediaLocationPermissionLauncher);

    }

    /**
     * API 28 and below need nothing; API 29–32 check READ_EXTERNAL_STORAGE and API 33+ check
     * READ_MEDIA_IMAGES. Both use `singleRequest`, so a repeated call returns true.
     */
    fun checkReadMediaPermission() : Boolean {
        if(Build.VERSION.SDK_INT < 29) {
            return true
        } else
        if(Build.VERSION.SDK_INT <= 32) {
            return checkPermission(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.alertReadStorageRequest,
                requestReadStoragePermissionLauncher,
                true);

        } else {
            return checkPermission(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                R.string.alertReadStorageRequest,
                requestReadMediaImagePermissionLauncher,
                true)
        }
    }

    /**
     * Write access is requested only up to API 28; newer levels return true.
     */
    fun checkWriteStoragePermission() : Boolean {
        if(Build.VERSION.SDK_INT <= 28) {
            return checkPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.alertWriteStorageRequest,
                requestWriteStoragePermissionLauncher);
        } else {
            return true
        }
    }

    fun checkCameraPermission(): Boolean {
        return checkPermission(
            android.Manifest.permission.CAMERA,
            R.string.alertCameraRequest,
            requestCameraPermissionLauncher)
    }

    fun checkLocationPermission(): Boolean {
        return checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
            R.string.alertLocationRequest,
            requestLocationPermissionLauncher)
    }

    /**
     * Only API 33+ asks for notifications, and only when no rationale is due. Every other case
     * returns true at once, so `calcStars` proceeds immediately.
     */
    fun checkNotificationPermission() : Boolean {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS) == false) {

                return checkPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    R.string.alertCameraRequest,
                    requestNotificationPermissionLauncher, true);
            }
        }
        return true
    }

    /**
     * Launchers are registered as property initialisers because `registerForActivityResult` must
     * run before the activity is started. A denied camera shows a dialog whose "yes" selects the
     * first sensor-group button and switches native code to gyroscope mode without the camera.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if(!isGranted) {
            permissionDialog(
                android.Manifest.permission.CAMERA, R.string.alertCamera, {
                val group = yamaFragment?.view?.findViewById<MaterialButtonToggleGroup>(R.id.sensorButtonGroup)
                group?.check(group.getChildAt(0).id)

                startGyroModeCameraDeniedCpp()
            }, true)
        } else {
            startGyroModeCameraGrantedCpp()
        }
    }

    /**
     * A denied location shows a dialog whose "yes" taps the map button before following; a grant
     * starts following directly.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (!isGranted) {
            permissionDialog(
                android.Manifest.permission.ACCESS_FINE_LOCATION, R.string.alertLocation, {
                mapButtonTapped()
                ARYama.startFollowLocation()
            })
        } else {
            ARYama.startFollowLocation()
        }
    }

    /**
     * The album opens either at once when granted or after the user acknowledges the denial
     * dialog.
     */
    private val requestReadStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            yamaFragment?.openAlbum()
        } else {
            permissionDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.alertReadStorage,
                ignorefunc = {
                    yamaFragment?.openAlbum()
                }, multiRequest = false);
        }
    }

    private val requestReadMediaImagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            yamaFragment?.openAlbum()
        } else {
            permissionDialog(android.Manifest.permission.READ_MEDIA_IMAGES,
                R.string.alertReadStorage,
                ignorefunc = {
                    yamaFragment?.openAlbum()
                }, multiRequest = false);
        }
    }

    private val requestMediaLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
    }
    /**
     * A denied write permission can be requested again after the dialog, since `multiRequest` is
     * true.
     */
    private val requestWriteStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (!isGranted) {
            permissionDialog(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.alertWriteStorage,
                multiRequest = true);
        }
    }

    /**
     * The star calculation starts whatever the user chose.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        startCalcStars()
    }

    /**
     * Smoothed world-frame magnetic vector. It starts as zero, so the first reading replaces it
     * through the angle-1.0 path.
     */
    private var avnorthvec = Vector3f(0.0f, 0.0f, 0.0f);

    /**
     * Counts down the gyroscope events that must snap to the rotation vector; `onAccuracyChanged`
     * sets it.
     */
    private var gyroscopeResetCount = 0;
    private var gyroscopeRotationVelocity = 0.0
    /**
     * Outlier samples counted since the gyroscope last agreed with the rotation vector.
     */
    private var panicCounter = 0

    private var inverseGameRotationVectorCount = 0
    private var inverseGameRotationVectorF = false

    /**
     * False forces `quatGyroscope` to be re-seeded from the next rotation-vector reading.
     */
    private var positionInitialised = false

    /**
     * Kept in the (x, y, z, -w) form produced in `onSensorChanged`.
     */
    private val quatGyroscope = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)
    private val deltaQuaternion = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)
    private val quatRotationVector = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)

    /**
     * Fraction moved toward the rotation vector on each agreeing gyroscope sample; it corrects
     * drift slowly without adding jitter.
     */
    private val DIRECT_INTERPOLATION_WEIGHT = 0.005f

    /**
     * Dot-product limits between the gyroscope and rotation-vector quaternions, equal to cos(Δ/2):
     * 0.85 allows about 64° and 0.65 about 99°.
     */
    private val OUTLIER_THRESHOLD = 0.85f
    private val OUTLIER_PANIC_THRESHOLD = 0.65f

    // Gyroscope drift correction constants
    private val PANIC_THRESHOLD = 60
    /**
     * Scratch buffer filled by `getQuaternionFromVector` in w, x, y, z order.
     */
    private val temporaryQuaternion = FloatArray(4)

    private var correctedQuaternion = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)
    private val interpolatedQuaternion = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)

    private val EPSILON = 0.000000001f
    /**
     * Converts sensor timestamps from nanoseconds to seconds.
     */
    private val NS2S = 1.0f / 1000000000.0f

    /**
     * Latest tilt-only orientation from `applyNorth`, used to bring magnetometer readings into the
     * world frame.
     */
    private var quaternionForCalcNorth = Quat4f(0.0f, 0.0f, 0.0f, 1.0f)

    /**
     * Latest raw compass rotation-vector values, kept for the inversion check after switching the
     * compass off.
     */
    private var rvarray: FloatArray? = null

    /**
     * Enumerates sensors only for logging and analytics. With a rotation vector it registers that,
     * a gyroscope if present and a magnetometer used only for calibration. Otherwise it uses
     * magnetometer mode, adding a game rotation vector plus gyroscope, then gravity, then an
     * accelerometer. With none of these, the mode is -1.
     */
    private fun startSensor() {
        sensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        var sensorType = 0;
        for(sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            DebugLog.logDebug("name:${sensor.name} type:${sensor.type}")

            if(sensor.type == Sensor.TYPE_GYROSCOPE) {
                sensorType = sensorType or SensorTypeGyroscope
            }
            if(sensor.type == Sensor.TYPE_GRAVITY) {
                sensorType = sensorType or SensorTypeGravity
            }
            if(sensor.type == Sensor.TYPE_ACCELEROMETER) {
                sensorType = sensorType or SensorTypeAccelerometer
            }
            if(sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                sensorType = sensorType or SensorTypeGameRotationVector
            }
            if(sensor.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
                sensorType = sensorType or SensorTypeGeomagneticRotationVector
            }
            if(sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorType = sensorType or SensorTypeMagneticField
            }
            if(sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                sensorType = sensorType or SensorTypeRotationVector
            }
        }
        DebugLog.logWarning("sensor type:${sensorType}")
        this.sensorMode = 0;
        north = 0.0f
        sensorGameRotationVector = null;
        val rotationsen = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if(rotationsen != null && rotatevectorcheck == true) {
            if(gamevectorcheck) {
                // Cached but not registered here; `NonuseCompass` registers it later to run
                // without the compass.
                sensorGameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            }
            sensorResetWait = 5
            sensorManager.registerListener(this, rotationsen, SensorManager.SENSOR_DELAY_GAME);
            sensorMode = sensorMode or SensorTypeRotationVector
            val gyrosen = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyrosen!=null && gyrosensorcheck) {
                sensorManager.registerListener(this, gyrosen, SensorManager.SENSOR_DELAY_GAME);
                sensorMode = sensorMode or SensorTypeGyroscope
            }
            val sen = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sen!=null) {
                sensorManager.registerListener(this, sen, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            val sen = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sen!=null && magneticfieldcheck) {
                sensorManager.registerListener(this, sen, SensorManager.SENSOR_DELAY_GAME);
                sensorMode = sensorMode or SensorTypeMagneticField
            } else {
                // Deferred by 100 ms so the toast and the fragment update happen after creation
                // has finished.
                lifecycleScope.launch {
                    delay(100)
                    Toaster.show("No Compass Mode");
                    yamaFragment?.setNoCompassMode();
                }
            }

            val gamesen = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            if(gamesen != null && gamevectorcheck) {
                if(sen != null) {
                    sensorManager.unregisterListener(this, sen)
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("Game Rotation Vector Error $sensorType"))
                }
                sensorResetWait = 5
                sensorManager.registerListener(this, gamesen, SensorManager.SENSOR_DELAY_GAME)
                sensorMode = sensorMode or SensorTypeGameRotationVector
                val gyrosen = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyrosen!=null && gyrosensorcheck) {
                    sensorManager.registerListener(this, gyrosen, SensorManager.SENSOR_DELAY_GAME);
                    sensorMode = sensorMode or SensorTypeGyroscope
                }
            } else {
                sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
                val gravitysen = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
                if(gravitysen != null) {
                    sensorManager.registerListener(this, gravitysen, SensorManager.SENSOR_DELAY_GAME)
                    sensorMode = sensorMode or SensorTypeGravity
                } else {
                    val accelsen = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    if(accelsen != null) {
                        sensorManager.registerListener(this, accelsen, SensorManager.SENSOR_DELAY_GAME)
                        sensorMode = sensorMode or SensorTypeAccelerometer
                    } else {
                        sensorMode = -1;
                    }
                }
            }
        }
        // With no orientation sensor, a fixed forward-facing orientation is published once.
        if(sensorMode <= 0) {
            gyroSensorChangeListener(getFrontQuat(),0L)
        }
        setSensorModeCpp(sensorMode);
        useCompass = true
        if(sensorModeSended == false) {
            val logParams = Bundle();
            logParams.putString("sensorTypeA", "$sensorType");
            logParams.putString("sensorModeA", "$sensorMode");
            FirebaseAnalytics.getInstance(this).logEvent("SensorManagerA", logParams);
            if(sensorMode <= 0) {
                val ex = RuntimeException("Sensor Mode Error $sensorMode")
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
            sensorModeSended = true
        }
    }
    /**
     * Returns to compass-based orientation by stopping the game rotation vector. It does nothing
     * when none was cached, which happens whenever no rotation-vector sensor exists.
     */
    fun UseCompass() {
        sensorGameRotationVector?.let {
                sensorManager.unregisterListener(this, it)
                useCompass = true;
                positionInitialised = false;
                sensorResetWait = 5;
        }
    }

    /**
     * Runs without the compass by adding the game rotation vector. Both switches re-seed the
     * gyroscope and discard five updates.
     */
    fun NonuseCompass() {
        sensorGameRotationVector?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            useCompass = false;
            positionInitialised = false;
            sensorResetWait = 5;
        }
    }
    /**
     * The dialog appears only when now minus this value exceeds 5000 ms. "Yes" sets it 30 s ahead,
     * so at least 35 s pass before the dialog can return.
     */
    private var calibrateTime = Date().time
    /**
     * Does nothing while the activity is finishing. Showing builds a dialog with a compass image;
     * hiding cancels it and restarts the 5 s timer.
     */
    private fun compassCalibrateDialog(show: Boolean) {
        if (isFinishing) {
            return
        }
        if(show) {
            val imageView = ImageView(this);
            imageView.setImageResource(R.drawable.compass_cardinal);
            calibrateDialog = AlertDialog.Builder(this, R.style.ARYamaAlertDialog)
                .setView(imageView)
                .setMessage(R.string.calibrate_compass)
                .setIcon(R.drawable.compass_cardinal)
                .setPositiveButton(getString(R.string.calibrate_dialog_yes)) { dialog, id ->
                    calibrateDialog = null
                    // Suppress the calibration dialog for 30 seconds
                    calibrateTime = Date().time + 30000L
                }
                .create()
            calibrateDialog?.show()
        } else {
            calibrateDialog?.cancel()
            calibrateDialog = null
            calibrateTime = Date().time
        }
    }

    /**
     * Non-null exactly while a calibration dialog is open; "yes" and hiding both clear it.
     */
    private var calibrateDialog: AlertDialog? = null
}
