/*
 * Drives the main AR screen. It turns buttons, menus, sliders and touches into calls on the native
 * functions (the external ...Cpp members) and on ARYama, and it carries photos, time changes and
 * filter values between the Android views and that native side. Button taps reach native code as
 * layout resource entry names. The shared RangeSlider serves either the time offset or the filter
 * selected by filterType, whose values live in filterValues indexed by FilterType ordinal. Photos
 * come in through openPhotoUri, which reads their EXIF for time, place, field of view and
 * orientation before resumePhotoView shows them; shots go out through createPhoto, composePhoto
 * and ImageSaver. The companion holds state that outlives one fragment instance, and its static
 * entry points reach the newest fragment through instance.
 */
package com.vallaza.ARYamaNavi

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.text.LineBreakConfig
import android.hardware.GeomagneticField
import android.hardware.display.DisplayManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.util.DisplayMetrics
import android.util.SizeF
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import android.view.animation.Animation
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import app.binding.NaviBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.RangeSlider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import geometry.FieldOfViewDegrees
import geometry.Quaternion
import geometry.Vector3
import geometryutil.X
import geometryutil.angleToRadian
import geometryutil.rotate
import geometryutil.times
import hotchemi.android.rate.AppRate
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * The optional intent is parked in the companion's yamaIntent and handled once, at the end of
 * onViewCreated, through onNewIntent; it is then cleared so a recreated view does not handle it
 * again.
 */
class ARYamaNaviFragment(yamaIntent: Intent? = null) : Fragment() {
    /**
     * This view model is scoped to the host activity, so the timer-shown, time-changed and
     * manual-mode flags it keeps are shared with every fragment of that activity and survive this
     * fragment's recreation.
     */
    internal val shareData: ShareData by activityViewModels()

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that can run outside that window,
     * such as posted runnables, coroutines and listeners, reads it with ?. so that it does nothing
     * once the view is gone.
     */
    internal var _binding: NaviBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so only code that surely runs
     * while the view exists uses it.
     */
    private val binding get() = _binding!!

    /**
     * changeFilterType reads button titles from this menu by FilterType ordinal, so the first
     * three items must keep the order density, elevation, distance. onViewCreated creates it, and
     * onFilterButtonTapped replaces it on every tap.
     */
    private lateinit var filterPopup: PopupMenu

    /**
     * The three detectors are created in onViewCreated only when arYama exists. onTouchEvent uses
     * them without a check, so a touch that arrives before they are created would throw.
     */
    private lateinit var mScaleDetector: ScaleGestureDetector
    private lateinit var mRotationDetector: RotationDetector
    private lateinit var mTapDetector: TapDetector
    /**
     * Screen offset of the view centre, set through setCenter. composePhoto multiplies it by
     * photoScale to shift the camera image; the y value is negated there because canvas y grows
     * downwards.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Set when the tap detector has consumed an event. The next MOVE is then rewritten as DOWN, so
     * the detectors that follow see a gesture start instead of a move with no start.
     */
    private var fakeTouchDown = false
    /**
     * Set through setScale. composePhoto clamps it to at least 1, so a zoom below 1 never shrinks
     * the camera image in a composed photo.
     */
    private var zoom = 1.0f


    internal var cameraView: GLCameraSurfaceView? = null
    internal var arYama: ARYama? = null
    /**
     * The rendered view as a bitmap. createPhoto polls until it is non-null, so every path that
     * starts a new shot first recycles it and sets it to null to force a fresh frame.
     */
    internal var mainPhotoBmp: Bitmap? = null
    /**
     * Blocks a second share or save while one is still running. Only onActivityButtonTapped sets
     * it, and shotFinish clears it.
     */
    private var onShot = false
    private var shotCount = 0
    /**
     * Re-entry guard for dialogs, pickers and popup fragments. Each opener returns early while it
     * is set. It is cleared by dialog dismissal, by the picker result, by openPhotoUri, and when
     * the back stack returns to this fragment alone.
     */
    var onActivityF = false
    /**
     * Set when the settings popup opens, so that onBackStackChanged sends the settings-closed
     * notification once, and only for that popup.
     */
    private var settingsF = false

    /**
     * Has no dispatcher of its own, so a launch without an explicit dispatcher runs on
     * Dispatchers.Default, not on the main thread.
     */
    private val scope = CoroutineScope(Job())
    /**
     * Assigned right after the altitude dialog is shown. The input filter reads it only on later
     * edits, so it is set by the time the filter first uses it.
     */
    private lateinit var okButton: AppCompatButton

    /**
     * Holds an origin (point) and a size (offset). composePhoto uses one for the output canvas
     * size and one for the part of the rendered view that is kept, with its centring shift.
     */
    class PointOffset {
        val point: PointF
        var offset: FloatPair

        constructor (px: Float, py: Float, x: Float, y: Float) {
            this.point = PointF(px, py)
            this.offset = FloatPair(x, y)
        }
    }

    class FloatPair {
        var x = 0f
        var y = 0f

        constructor (x: Float, y: Float) {
            this.x = x
            this.y = y
        }
    }
    /**
     * The ordinal is the shared index into filterRangeValues, filterValues, the popup menu and
     * changeFilterTypeCpp. Ordinals below kResetFilter are real filters with stored slider values;
     * kResetFilter to kOtherFilter name menu actions; the rest are calibration modes. The compass
     * menu also sends kAdjustCompass.ordinal + 1 to + 6 to native code; those have no entry here.
     */
    enum class FilterType {
        kDensityFilter,
        kElevationFilter,
        kDistanceFilter,
        kTimeSlider,
        kResetFilter,
        kOpenList,
        kOtherFilter,
        kAdjustFieldOfView,
        kAdjustARDelay,
        kCalibrateGyro,
        kAdjustCompass
    }

    /**
     * Place name taken from an incoming geo link. onDestroyView saves the help button's text here,
     * and onViewCreated writes it back to that button.
     */
    private var locality = ""
    /**
     * The last real filter chosen (ordinal below kResetFilter), kTimeSlider (3) by default.
     * Calibration modes and camera pauses return to it, and onSaveInstanceState stores it under
     * "filterType".
     */
    private var filterBase = FilterType.kTimeSlider.ordinal
    /**
     * The mode that is active now. It can be a calibration mode or a compass value past the enum,
     * and it selects which filterValues entry onZoomSliderChange overwrites.
     */
    private var filterType = filterBase
    /**
     * One default per real filter, in ordinal order; a two-element list makes the RangeSlider show
     * two thumbs. The distance upper default is 0.5^(1/3) × 100 ≈ 79.37.
     */
    private var filterDefaultValues =
        arrayOf(
            listOf(50f),
            listOf(0f, 100f),
            listOf(0f, 0.5.pow(1.0 / 3).toFloat() * 100f),
            listOf(50f)
        )
    /**
     * Eleven entries, one per FilterType, filled in the first init block. The first four start as
     * the default lists themselves; they are replaced, never changed in place, so sharing those
     * lists does no harm.
     */
    private var filterValues: Array<List<Float>>
    /**
     * Each entry is [valueFrom, valueTo, stepSize] for the slider, and a step of 0 means
     * continuous. Entries 4 to 6 hold one element only, so changeFilterType must not be called
     * with kResetFilter, kOpenList or kOtherFilter. Field of view runs −2 to 2 in 0.1 steps, AR
     * delay −3 to 3 in whole steps, and compass −90 to 90.
     */
    private val filterRangeValues =
        arrayOf(
            listOf(0f, 100f, 0f),
            listOf(0f, 100f, 0f),
            listOf(0f, 100f, 0f),
            listOf(0f, 100f, 0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(-2f, 2f, 0.1f),
            listOf(-3f, 3f, 1f),
            listOf(0f, 100f, 0f),
            listOf(-90f, 90f, 0f)
        )

    /**
     * Both animators are built in onViewCreated for the date and time buttons. startTimeAnime and
     * stopTimeAnime run them on the main thread, because that is where ObjectAnimator must be
     * started and cancelled.
     */
    private lateinit var dateBlink: ObjectAnimator
    private lateinit var timeBlink: ObjectAnimator

    /**
     * Holds at most one preloaded ad. loadInterstitialAd skips loading while one is held, and
     * showInterstitialAd clears it after showing.
     */
    private var mInterstitialAd: InterstitialAd? = null

    // for share activity
    private var shareSheetActivity: ActivityResultLauncher<Intent>? = null
    /**
     * The last image saver. The share flow reads its URI for the chooser, onShareSheetResult
     * commits it, and the thumbnail button reopens its file.
     */
    private var imageSaver:ImageSaver? = null
    /**
     * Registered in onCreate through createImagePicker. The activity-result API requires
     * registration before the fragment is started, so it cannot be registered lazily when the
     * album is opened.
     */
    private lateinit var imagePicker: ActivityResultLauncher<Intent>

    /**
     * Runs before the second init block because Kotlin runs initialisers in declaration order.
     * filterValues must be filled before any lifecycle method or restore code indexes it.
     */
    init {
        filterValues = arrayOf(
            filterDefaultValues[0],
            filterDefaultValues[1],
            filterDefaultValues[2],
            filterDefaultValues[3],
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f)
        )

    }

    /**
     * −1 means no hold is active. ACTION_DOWN resets it to 0, and each run of the repeat runnables
     * increases it first, so the first run sees 1.
     */
    private var repeatCount = -1
    private lateinit var mRevAction:Runnable
    private lateinit var mFwdAction:Runnable
    /**
     * Non-null only while a hold is active. The touch handlers post the runnable only when this is
     * null, so a second DOWN cannot start a second repeat loop.
     */
    private var mRevHandler: Handler? = null
    private var mFwdHandler: Handler? = null

    init {
        DebugLog.logWarning("LifeCycle Fragment init")
        // Companion code, the static callbacks and ARYamaNaviFragment.instance all reach the
        // newest fragment through this field, so a newer fragment replaces an older one here as
        // soon as it is constructed.
        instance = this
        // While held, steps the time back by a day, repeating faster until it switches to a fixed time delta.
        mRevAction = object : Runnable {

            override fun run() {
                // Worked trace: the first run makes 1, so there is no native tap, a 2 ms
                // vibration, one day back, and a repost after 1000/2 = 500 ms. The second run
                // makes 2, calls revButtonTappedCpp, vibrates 4 ms and reposts after 333 ms. The
                // tenth run reposts after 90 ms.
                repeatCount++
                if(1 < repeatCount) {
                    revButtonTappedCpp()
                }
                if(repeatCount <= 10) {
                    vibrate(if (repeatCount == 1) 2L else 4L)
                }
                // From the thirtieth run on, the loop stops reposting and lets a constant delta of
                // −1 day keep moving the time; ACTION_UP or moving off the button later sets the
                // delta back to 0.
                if(repeatCount >= 30) {
                    repeatCount = 30
                    arYama?.setTimeDelta(-86400.0)
                    return
                }
                arYama?.addTime(-86400.0)
                // Integer division makes the delay 1000/(n+1) ms, so the pace rises from 500 ms to
                // 33 ms at n = 29.
                mRevHandler?.postDelayed(this, (1000/(repeatCount+1)).toLong())
            }
        }
        // While held, steps the time forward by a day, repeating faster until it switches to a fixed time delta.
        mFwdAction = object : Runnable {

            // Mirrors mRevAction with a positive one-day step and fwdButtonTappedCpp, sharing the
            // same repeatCount, because only one of the two buttons can be held at a time.
            override fun run() {
                repeatCount++
                if(1 < repeatCount) {
                    fwdButtonTappedCpp()
                }
                if(repeatCount <= 10) {
                    vibrate(if (repeatCount == 1) 2L else 4L)
                }
                if(repeatCount >= 30) {
                    repeatCount = 30
                    arYama?.setTimeDelta(86400.0)
                    return
                }
                arYama?.addTime(86400.0)
                mFwdHandler?.postDelayed(this, (1000/(repeatCount+1)).toLong())
            }
        }

        // Kept in the companion so that onViewCreated, which reads it as yamaIntent, sees it even
        // if the view is created after construction.
        Companion.yamaIntent = yamaIntent
        // With "ad_type" equal to 3, adwait becomes a random value in 0..2, and a negative setting
        // gives the same range through absoluteValue. loadInterstitialAd loads an ad only once
        // adwait has dropped to 0 or below, and showInterstitialAd decrements it on every close.
        adwait = RemoteConfig.getLong("ad_type").toInt()
        if (adwait != 0) {
            adwait = adwait.absoluteValue - 1
            adwait = (0..adwait).random()

        }
    }


    /**
     * A FIFO queue of messages. The head is the one on screen, and it is removed only when its
     * fade-out ends, so the queue is never empty while a message shows.
     */
    internal var toastTexts = ArrayDeque<String>()

    private val animationTask: Runnable by lazy { HideThenShowRunnable(this) }

    internal var thumbnailTimer:TimerTask? = null

    val items = arrayOf<CharSequence>(
        "ピッチ１°以下",
        "山号",
        "GPT限界線",
        "ＧＰＳ精度表示",
        "ヘッドアップ表示",
        "今日の表示",
        "しきい値表示"
    )
    /**
     * One flag per entry of items, in the same order, all false at start.
     */
    val itemsChecked = BooleanArray(items.size)
    private var sensorMode = 99999

    /**
     * Set by onNewIntent and consumed, then cleared, by onResume, so an intent that arrives while
     * the fragment is paused is handled once it can touch views and native state.
     */
    private var resumeintent: Intent? = null

    /**
     * Every helper reads the current preference to check the matching item and, on click, writes
     * the preference and passes the same key to native code, so a menu choice takes effect without
     * reopening settings. The keys are preference keys and must match the names read elsewhere.
     */
    private fun addDisplayMenu(menu: Menu) {
        val displayMenu = menu.addSubMenu(R.string.menu_display_group)
        addToggleMenu(displayMenu, R.string.menu_swARName, "swARName")
        addToggleMenu(displayMenu, R.string.menu_swAREclipticLine, "swAREclipticLine")
        addToggleMenu(displayMenu, R.string.menu_swARHorizonLine, "swARHorizonLine")
        // Segment menus store the chosen index as a string, so the order of the title ids fixes
        // the stored value: here the first title stores "0" and the third stores "2".
        addSegmentMenu(displayMenu, R.string.menu_segmentARGrid, "segmentARGrid", intArrayOf(R.string.menu_segmentARGrid_0, R.string.menu_segmentARGrid_1, R.string.menu_segmentARGrid_2))
        addToggleMenu(displayMenu, R.string.menu_swARLensFlare, "swARLensFlare")
        addSegmentMenu(displayMenu, R.string.menu_segmentARAtmosphere, "segmentARAtmosphere", intArrayOf(R.string.menu_segmentARAtmosphere_0, R.string.menu_segmentARAtmosphere_1, R.string.menu_segmentARAtmosphere_2))
        addSegmentMenu(displayMenu, R.string.menu_segmentARLandscape, "segmentARLandscape", intArrayOf(R.string.menu_segmentARLandscape_0, R.string.menu_segmentARLandscape_1, R.string.menu_segmentARLandscape_2))
        val constellationMenu = menu.addSubMenu(R.string.menu_swARCons)
        addToggleMenu(constellationMenu, R.string.menu_swARCons, "swARCons")
        addToggleMenu(constellationMenu, R.string.menu_swARConsPic, "swARConsPic")
        addToggleMenu(constellationMenu, R.string.menu_swARAsterism, "swARAsterism")
        val starMenu = menu.addSubMenu(R.string.menu_sliderFixedStarVMag)
        addFixedStarMenu(starMenu, R.string.menu_sliderFixedStarVMag, "sliderFixedStarVMag",
            floatArrayOf(3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f))
        addToggleMenu(starMenu, R.string.menu_swARMessier, "swARMessier")
        addToggleMenu(starMenu, R.string.menu_swARMilkyWay, "swARMilkyWay")
        val solarSystemMenu = menu.addSubMenu(R.string.menu_solar_system_group)
        addToggleMenu(solarSystemMenu, R.string.menu_swARDwarfPlanets, "swARDwarfPlanets")
        addToggleMenu(solarSystemMenu, R.string.menu_swARMinorPlanets, "swARMinorPlanets")
        addToggleMenu(solarSystemMenu, R.string.menu_swARComets, "swARComets")
        addToggleMenu(solarSystemMenu, R.string.menu_swARMeteor, "swARMeteor")
        addSegmentMenu(solarSystemMenu, R.string.menu_segmentARPSatellite, "segmentARPSatellite", intArrayOf(R.string.menu_swARName, R.string.menu_segmentARPSatellite_1))
        val satelliteMenu = menu.addSubMenu(R.string.menu_segmentARSatellite)
        addSegmentMenu(satelliteMenu, R.string.menu_segmentARSatellite, "segmentARSatellite", intArrayOf(R.string.menu_segmentARSatellite_0, R.string.menu_segmentARSatellite_1, R.string.menu_segmentARSatellite_2))
        addToggleMenu(satelliteMenu, R.string.menu_swARStarlink, "swARStarlink")
        // Uses the String overload of addToggleMenu because this title is a literal, not a string
        // resource.
        addToggleMenu(satelliteMenu, "OneWeb", "swAROneWeb")
        // Resets every preference to the defaults from the settings XML through the activity; the
        // checked states of this menu are read again the next time it is built.
        menu.add(R.string.menu_reset_preferences).setOnMenuItemClickListener {
            ARYamaNaviActivity.instance.resetDefaultPreference(R.xml.settings)
            true
        }
    }

    /**
     * Group 0 holds the three real filters, so their item index equals their FilterType ordinal,
     * which is why getItem(type.ordinal) finds the clicked item. Reset and search go into group 1
     * and are not part of the exclusive check group.
     */
    private fun addFilterMenu(menu: Menu) {
        menu.apply {
            add(R.string.filter_density).setOnMenuItemClickListener {
                val type = FilterType.kDensityFilter
                changeFilterType(type)
                // The item is checked after changeFilterType, so the exclusive group moves the
                // check from the item chosen before.
                getItem(type.ordinal).isChecked = true
                true
            }
            add(R.string.filter_elevation).setOnMenuItemClickListener {
                val type = FilterType.kElevationFilter
                changeFilterType(type)
                getItem(type.ordinal).isChecked = true
                true
            }
            add(R.string.filter_distance).setOnMenuItemClickListener {
                val type = FilterType.kDistanceFilter
                changeFilterType(type)
                getItem(type.ordinal).isChecked = true
                true
            }
            add(1, 0, 0, R.string.filter_reset).setOnMenuItemClickListener {
                resetAllFilter()
                true
            }
            add(1, 0, 0, R.string.filter_search).setOnMenuItemClickListener {
                onSearchButtonTapped(null)
                true
            }
            // Marks the menu item whose index equals the current filterType, but only for ordinals
            // up to kOtherFilter; calibration modes leave every item unchecked.
            if (filterType <= FilterType.kOtherFilter.ordinal) {
                getItem(filterType).isChecked = true
            }
            // Exclusive check for group 0 makes the filter items behave like radio buttons.
            setGroupCheckable(0, true, true)
        }
    }

    /**
     * The stored magnitude is compared with == on floats. That works because the stored value is
     * always one of these exact literals; a value saved any other way, such as 5.5, leaves no item
     * checked.
     */
    private fun addFixedStarMenu(menu: Menu, titleId: Int, key: String, magnitudes: FloatArray) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val format = resources.getString(R.string.menu_fixed_star_format)
        val current = ARYamaNaviActivity.getFloatPreference(key)
        menu.addSubMenu(titleId).apply {
            for (magnitude in magnitudes) {
                val item = add(String.format(format, magnitude)).setOnMenuItemClickListener {
                    val editor = preferences.edit()
                    editor.putFloat(key, magnitude)
                    // commit writes synchronously, so the preference is on disk before native code
                    // is told about the change.
                    editor.commit()
                    setFloatPreferenceCpp(key, magnitude)
                    true
                }
                item.isChecked = current == magnitude
            }
            setGroupCheckable(0, true, true)
        }
    }

    /**
     * The stored value is a string. toInt throws NumberFormatException if it is not numeric, and
     * in that case the menu is never built.
     */
    private fun addSegmentMenu(menu: Menu, titleId: Int, key: String, itemTitles: IntArray) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        DebugLog.logInfo("preference:$key")
        val selected = ARYamaNaviActivity.getStringPreference(key).toInt()
        menu.addSubMenu(titleId).apply {
            itemTitles.forEachIndexed { index, itemTitle ->
                val item = add(itemTitle).setOnMenuItemClickListener {
                    val editor = preferences.edit()
                    editor.putString(key, index.toString())
                    editor.commit()
                    setIntPreferenceCpp(key, index)
                    true
                }
                // Only the item whose position equals the stored index is checked; an out-of-range
                // stored index checks none.
                item.isChecked = selected == index
            }
            setGroupCheckable(0, true, true)
        }
    }

    /**
     * Resolves the resource title and delegates to the String overload, which builds the ON and
     * OFF items.
     */
    private fun addToggleMenu(menu: Menu, titleId: Int, key: String) {
        val title = resources.getString(titleId)
        addToggleMenu(menu, title, key)
    }



    // endregion

    // region.screen
    // ------------------------------------------------------------
    // @ screen
    // ------------------------------------------------------------
    fun setScreen() {
        // Runs natively on Dispatchers.Default. Locking and at once unlocking the UI surface's
        // mutex makes the coroutine wait until any current holder releases it, so createCpp does
        // not run while that mutex is held. setFov then passes the camera field of view to the
        // newly created native side.
        DebugLog.logWarning( "LifeCycle setScreen")
        DebugLog.logWarning("surfaceChanged (" + requireView().width + ", " + requireView().height + ")")
        val orientation = getScreenOrientation()
        scope.launch {
            val mutex = binding.uiSurface.mutex
            mutex.lock(null)
            mutex.unlock(null)
            createCpp(requireView().width, requireView().height, orientation)
            setFov()
        }
    }

    // endregion

    // region.gui
    // ------------------------------------------------------------
    // @ gui
    // ------------------------------------------------------------
    fun setSegmentTitle(name: String, text: String, index: Int) {
        // The group is found by its resource name. The button id is "popButton" plus index + 1, so
        // index 0 targets popButton1. The text is set through a post to the main looper, so
        // callers on other threads can use this method.
        val packageName = requireActivity().packageName
        val id = resources.getIdentifier(name, "id", packageName)
        val segment = view?.findViewById<MaterialButtonToggleGroup?>(id)
        Handler(Looper.getMainLooper()).post {
            val id = resources.getIdentifier("popButton${index + 1}", "id", requireActivity().packageName)
            segment?.findViewById<MaterialButton?>(id)?.text = text
        }
    }

    /**
     * Posting to the main looper lets native code call this from any thread; the checked change
     * then reaches the group's listeners on the UI thread.
     */
    fun setSelectedSegmentIndex(name: String, index: Int) {
        val packageName = requireActivity().packageName
        val id = resources.getIdentifier(name, "id", packageName)
        val segment = view?.findViewById<MaterialButtonToggleGroup?>(id)
        // The index is 0-based, a child position of the group.
        Handler(Looper.getMainLooper()).post { setSelectedSegmentIndexAction(segment, index) }
    }

    fun setSensorMode(sensorMode: Int) {
        this.sensorMode = sensorMode
    }

    /**
     * The size check starts the display only when the queue was empty; otherwise
     * ToastFadeOutListener shows the message after those already queued.
     */
    fun setToast(message: String) {
        DebugLog.logWarning("toast:" + message)
        this.toastTexts.addLast(message)
        if (this.toastTexts.size == 1) {
            setToastSub()
        }
    }

    /**
     * Builds a chooser that leaves out this activity's own class. Matching is by class name only,
     * so any target with the same class name is dropped. On API levels above N the chooser takes
     * an exclude list; on older ones the first other target becomes the base intent, and the rest
     * are passed as initial intents.
     */
    fun shareSheet(title: String?, msg: String?, type: String?, uri: Uri): Intent {
        val context = requireActivity().applicationContext
        val intent = Intent(Intent.ACTION_SEND)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.type = type
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        val excluded = ArrayList<ComponentName>()
        val others = ArrayList<Intent>()
        val list = context.packageManager.queryIntentActivities(intent, 0)
        val className = requireActivity().javaClass.name
        for (i in list) {
            val cl = ComponentName(i.activityInfo.packageName, i.activityInfo.name)
            // Targets whose class name equals this activity's class name go into excluded.
            // Every other target gets its own explicit copy of the send intent.
            if (className.equals(i.activityInfo.name, false)) {
                excluded.add(cl)
            } else {
                val sendIntent = Intent(intent)
                sendIntent.component = cl
                others.add(sendIntent)
            }
        }
        // Precondition for the older branch: at least one target other than this activity must
        // handle the intent, or removeAt(0) throws.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            val share = Intent.createChooser(intent, title)
            share.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toTypedArray())
            return share
        } else {
            val share = Intent.createChooser(others.removeAt(0), title)
            share.putExtra(Intent.EXTRA_INITIAL_INTENTS, others.toTypedArray())
            return share
        }
    }

    /**
     * The common end of every shot path: share, save, cancel, share-sheet return and compose
     * failure. It clears onShot and frees the rendered bitmap, so the next shot waits for a new
     * one.
     */
    fun shotFinish(){
        DebugLog.logWarning( "PhotoRender: shot Finish")
        this.onShot = false
        mainPhotoBmp?.recycle()
        mainPhotoBmp = null
    }

    /**
     * Picks the vibrator by API level: VibratorManager on S and later, the older service before.
     * If the fragment is detached, activity is null; on O and later the null vibrator returns
     * early, and on older levels the safe call does nothing.
     */
    fun vibrate(ms: Long) {
        val vibrator =
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                (activity?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator == null) {
                    return
                }
                // DEFAULT_AMPLITUDE lets the device choose the strength; only the length in
                // milliseconds comes from the caller.
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(ms)
            }
        } catch (e: NullPointerException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    // endregion

    // region.filter
    // ------------------------------------------------------------
    // @ filter
    // ------------------------------------------------------------
    private fun changeFilterType(filterType: FilterType) {
        // Only real filters (ordinal below kResetFilter) update the button title and filterBase.
        // This keeps filterBase pointing at a filter the user can return to after calibration.
        val value = filterType.ordinal
        if (filterType.ordinal < FilterType.kResetFilter.ordinal) {
            // The title comes from the popup item at the same index, so this needs filterPopup to
            // exist, which is true after onViewCreated.
            _binding?.navigateButton?.text = this.filterPopup.menu.getItem(value).title
            this.filterBase = value
        }
        this.filterType = value
        DebugLog.logWarning("filterType:" + this.filterType)
        changeFilterTypeCpp(this.filterType)
        // The range and step are set before the values because the RangeSlider rejects values
        // outside its range or off its step grid. Example: switching from the time slider (0–100)
        // to AR delay gives −3..3 in steps of 1, so the stored value must be a whole number in
        // that range.
        _binding?.zoomSlider?.valueFrom = this.filterRangeValues[this.filterType][0]
        _binding?.zoomSlider?.valueTo = this.filterRangeValues[this.filterType][1]
        _binding?.zoomSlider?.stepSize = this.filterRangeValues[this.filterType][2]
        _binding?.zoomSlider?.values = this.filterValues[this.filterType]
        _binding?.zoomSlider?.visibility = View.VISIBLE
    }
    // endregion

    // region.other
    // ------------------------------------------------------------
    // @ other
    // ------------------------------------------------------------
    private fun addToggleMenu(menu: Menu, title: String, key: String) {
        // Builds an ON and an OFF item in one exclusive group, checked from the stored Boolean.
        // Unlike the fixed-star and segment menus, it saves with apply, which writes
        // asynchronously, before telling native code.
        val context = requireContext()
        // Get the preferences for the settings
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultValueBoolean = ARYamaNaviActivity.getBoolPreference(key)
        val nmenu = menu.addSubMenu(title)
        nmenu.add("ON")
            .setOnMenuItemClickListener { obj: MenuItem ->
                preferences.edit().putBoolean(key, true).apply()
                setBoolPreferenceCpp(key, true)
                true
            }
            .setChecked(defaultValueBoolean)
        nmenu.add("OFF")
            .setOnMenuItemClickListener { obj: MenuItem ->
                preferences.edit().putBoolean(key, false).apply()
                setBoolPreferenceCpp(key, false)
                true
            }
            .setChecked(!defaultValueBoolean)
        nmenu.setGroupCheckable(0, true, true)
    }

    /**
     * Posts to the main looper so that callers on other threads can open map mode.
     */
    fun onMapButtonTapped() {
            Handler(Looper.getMainLooper()).post {
                arYama?.openMapMode()
            }
    }
    // endregion

    // region.cpp
    // ------------------------------------------------------------
    // @ cpp
    // ------------------------------------------------------------
    private external fun createCpp(width: Int, height: Int, orientation: Int)
    /**
     * Sets up the native side; onCreate calls it once after ARYama exists, and onDestroy balances
     * it with terminateCpp.
     */
    private external fun initCpp()
    private external fun terminateCpp()
    @JvmName("openStillCpp")
    internal external fun openStillCpp()
    @JvmName("startGyroCpp")
    internal external fun startGyroCpp()
    private external fun openPhotoCpp()
    private external fun openAlbumCpp()
    private external fun openSphereCpp()
    private external fun closePhotoCpp()
    private external fun close360PhotoCpp()
    private external fun is360PhotoModeCpp():Boolean
    private external fun getPhotoOrientationCpp():Int
    private external fun getHeightCpp():Double
    private external fun setHeightCpp(height: Double)
    private external fun setFovCpp(fovX: Float, fovY: Float)
    private external fun set360PhotoRotZXZCpp(rotX: Float, rotY: Float, rotZ: Float, radius: Float)
    @Suppress("unused")
    private external fun setInitLocationCpp()
    private external fun setPhotoQuatCpp(quatW: Float, quatX: Float, quatY: Float, quatZ: Float)
    private external fun newIntentCpp()
    private external fun onResumeCpp()
    private external fun onPauseCpp()
    private external fun photoDidLoadCpp()
    private external fun onViewCreatedCpp()
    private external fun touchesBeganCpp()
    /**
     * Takes a layout resource entry name such as "leftButton". The native side tells buttons apart
     * by that string.
     */
    private external fun onButtonTappedCpp(name: String)
    private external fun onButtonLongTappedCpp(name: String)
    private external fun rightSliderChangeCpp(value: Float)
    private external fun leftSliderChangeCpp(value: Float)
    private external fun changeViewTypeSegmentCpp(index: Int)
    /**
     * Receives FilterType ordinals, and also the compass values past the enum that
     * createCollectMenu sends.
     */
    private external fun changeFilterTypeCpp(index: Int)
    private external fun changeScaleSegmentCpp(index: Int)
    private external fun revButtonTappedCpp()
    private external fun revButtonCanceledCpp()
    private external fun fwdButtonTappedCpp()
    private external fun fwdButtonCanceledCpp()
    /**
     * The key is the same preference key written to SharedPreferences, so the native side and the
     * stored settings stay in step.
     */
    private external fun setIntPreferenceCpp(key: String, value: Int)
    private external fun setFloatPreferenceCpp(key: String, value: Float)
    private external fun setBoolPreferenceCpp(key: String, value: Boolean)
    private external fun setScaleRangeCpp(min: Float, max: Float)
    private external fun setMapViewCpp(mode: Int)
    private external fun createGpsOverlay()
    private external fun changeMapMode()
    // endregion

    // region.class
    // ------------------------------------------------------------
    // @ class
    // ------------------------------------------------------------

    @Serializable
    data class JsonData(val result: JsonResult)

    /**
     * Matches the nesting result.geometry.location.{lat,lng} of a place-details reply; all other
     * keys are skipped by the decoder's ignoreUnknownKeys.
     */
    @Serializable
    data class JsonGeometry(val location: JsonLocation)

    @Serializable
    data class JsonLocation(val lat: Double, val lng: Double)

    @Serializable
    data class JsonResult(val geometry: JsonGeometry)
    // endregion


    private fun loadInterstitialAd() {
        // Three early exits. Ads are off when "ad_type" is below 1, adwait still has closes to
        // count down, or an ad is already loaded.
        val ad_type = RemoteConfig.getLong("ad_type").toInt()
        if (ad_type < 1) {
            return
        }
        if (adwait > 0) {
            return
        }
        if (mInterstitialAd != null) {
            return
        }
        val adRequest = AdRequest.Builder().build()
        // Loading is asynchronous. The callbacks only store the ad or clear the field;
        // showInterstitialAd shows it later.
        InterstitialAd.load(
            requireActivity(),
            "ca-app-pub-0000000000000000/0000000000", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    DebugLog.logDebug(adError.toString())
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    DebugLog.logDebug("Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
    }

    /**
     * Draws a live button into an offscreen bitmap of its own size, then onto the photo canvas
     * through the caller's matrix shifted by the button's left and top. A button that has not been
     * laid out (zero size) is skipped, because createBitmap throws for zero dimensions.
     */
    private fun drawLabel(canvas: Canvas, matrix: Matrix, viewid: Int) {
        val view = requireActivity().findViewById<AppCompatButton>(viewid)
        if (view.width == 0 || view.height == 0) return
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val bmpcanvas = Canvas(bmp)
        view.draw(bmpcanvas)
        val matrix2 = Matrix(matrix)
        matrix2.preTranslate(view.left.toFloat(), view.top.toFloat())
        canvas.drawBitmap(bmp, matrix2, null)
    }

    /**
     * Everything that can change later is captured before the coroutine starts: photo orientation,
     * EXIF maps (only when there is a camera photo) and byte order. The work runs on the main
     * thread because it reads views and launches the chooser.
     */
    fun createPhoto(
        cameraPhotoBmp: Bitmap?,
        isShared: Boolean,
        isBackgroundPhoto: Boolean
    ) {
        DebugLog.logWarning("createPhoto")
        val photoOrientationInt = getPhotoOrientationCpp()
        // A live-camera shot passes no camera bitmap, so the EXIF of an earlier opened photo is
        // not copied onto it.
        val saveExifHash = if (cameraPhotoBmp != null) exifHash else null
        val saveByteOrder = byteOrder
        scope.launch(Dispatchers.Main) {
            try {
                // wait until the main photo has been rendered
                withTimeout(10000) {
                    while (mainPhotoBmp == null) {
                        delay(100)
                    }
                }
                // composePhoto returns null after it has handled its own error, so the let skips
                // saving, and the finally block still cleans up.
                val dst = composePhoto(cameraPhotoBmp, mainPhotoBmp!!, photoOrientationInt)
                dst?.let { dst ->
                    if (isShared) {
                        imageSaver = saveComposeImage(
                            dst,
                            saveExifHash,
                            saveByteOrder,
                            true,
                            photoOrientationInt
                        )
                        val title = "#" + requireContext().getString(R.string.secret_vip).replace(" ", "")
                        val app = requireActivity().application as ApplicationMain
                        // Marks the app as expecting to come back from another app before the
                        // chooser is launched; markExpectingReturn is defined on ApplicationMain.
                        app.markExpectingReturn()
                        val uri = imageSaver?.getSavedUri()
                        val intent = shareSheet("title", title, "image/jpeg", uri!!)
                        shareSheetActivity?.launch(intent)
                        // Returning from the launch block still runs the finally block, so
                        // shotFinish and close360PhotoCpp run even on the share path.
                        return@launch
                    } else {
                        // The save runs in a child coroutine on IO. The finally block of the
                        // parent may run shotFinish before the save ends; that only recycles
                        // mainPhotoBmp, while dst is a separate bitmap.
                        launch(Dispatchers.IO) {
                            imageSaver = saveComposeImage(dst, saveExifHash, saveByteOrder, false, photoOrientationInt)
                        }
                    }
                }
                FirebaseCrashlytics.getInstance().log("onActivityButtonTapped End")
            } catch (e: Exception) {
                Toaster.show("Error : ${e.message}")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                shotFinish()
                // Only the background-photo path owns cameraPhotoBmp and recycles it; it also
                // releases the orientation lock that cameraShotSub set.
                if (isBackgroundPhoto) {
                    cameraPhotoBmp?.recycle()
                    requireActivity().requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                close360PhotoCpp()
            }
        }
    }

    /**
     * The guard order matters: the permission check comes before onShot is set, so a refused
     * permission never leaves onShot stuck true. Clearing mainPhotoBmp makes createPhoto wait for
     * a frame rendered after onButtonTapped.
     */
    private fun onActivityButtonTapped(
        view: View
    ) {
        val cameraActivity = requireActivity() as ARYamaNaviActivity
        if (!cameraActivity.checkWriteStoragePermission()) {
            return
        }
        FirebaseCrashlytics.getInstance().log("onActivityButtonTapped Start")
        if (onShot) return
        onShot = true
        onButtonTapped(view)
        mainPhotoBmp?.recycle()
        mainPhotoBmp = null

        val dlg = ActionSheetDialog()
        // Cancel ends the shot without composing; share and save call createPhoto with the
        // companion's cameraPhotoBmp, which is null in live-camera mode.
        dlg.setCancelListener(
            { shotFinish()
                close360PhotoCpp()
                                   })
        dlg.setPositiveListener (
            { createPhoto(cameraPhotoBmp, true, false)
                    })
        dlg.setNegativeListener({ createPhoto(cameraPhotoBmp, false, false)
                    })
        dlg.show(requireActivity().supportFragmentManager, dlg.tag)

    }

    /**
     * Returns a Surface.ROTATION_* value from 0 to 3. API levels above R read it from the
     * activity's display; older ones use the deprecated default display.
     */
    private fun getScreenOrientation(): Int {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.R ) {
            val disp = requireActivity().display
            return disp!!.rotation
        } else {
            return requireActivity().windowManager.defaultDisplay.rotation
        }
    }
    /**
     * Turns the rotation constant into degrees: ROTATION_90 (1) gives 90, ROTATION_270 (3) gives
     * 270.
     */
    internal fun getScreenRotation(): Int
        { return (getScreenOrientation() % 4) * 90 }
    /**
     * Lets the user override the viewer's altitude. OK is enabled only within 50 m below to 1000 m
     * above the GPS altitude; a GPS altitude of 300 gives 250〜1300 m.
     */
    private fun onAltLabelTapped() {
        val location = LocationManager.getCurrentLocation()
        val alt_gps = location.altitude.toInt()
        val warnMinus : Int = alt_gps - 50
        val warnPlus : Int = alt_gps + 1000
        val valueInput = androidx.appcompat.widget.AppCompatEditText(requireContext())
        // Rounds the native height half up: 123.6 + 0.5 = 124.1, which becomes 124.
        val alt_num = (getHeightCpp() + 0.5f).toInt()
        valueInput.setMaxLines(1)
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
        valueInput.setGravity(Gravity.CENTER)
        // The initial text is set before the filter is installed, so it does not trigger the
        // filter before okButton is assigned.
        valueInput.setText(""+alt_num)
        val mes = resources.getString(R.string.altitude)
        // The filter sees the edited text as it will be and only enables or disables OK. It
        // returns source unchanged, so every edit is accepted; text that does not parse, such as a
        // lone "-", leaves the button as it was.
        valueInput.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            // text as it will read after this edit
            val head = dest.subSequence(0, dstart).toString()
            val alt_input = head + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length).toString()
            DebugLog.logWarning("filter[" + source +  "][" + dest + "]:" + alt_input)
            val alt = alt_input.toFloatOrNull()
            if (null != alt) {
                okButton.isEnabled = alt >= warnMinus && alt <= warnPlus
            }
            source
        })
        val dialog = AlertDialog.Builder(requireContext(),
            R.style.DialogTheme
        )
            .setMessage(""+mes+"\n"+warnMinus+"〜"+warnPlus+"m")
            .setView(valueInput)
            .setNeutralButton(requireContext().getString(R.string.reset), null)
            .setNegativeButton(android.R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
            .setPositiveButton(android.R.string.ok) {d, id ->
                valueInput.text.toString().toDoubleOrNull()?.let { num ->
                    setHeightCpp(num)
                } ?: run {
                    setHeightCpp(alt_num.toDouble())
                }
                ARYama.refresh()
            }.show()

        // Valid only after show, because AlertDialog creates its buttons when it is shown.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE) as AppCompatButton
        // Replacing the neutral click listener after show stops the dialog from closing, so reset
        // only refills the field with the GPS altitude.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            valueInput.setText(""+alt_gps)
        }
    }

    /**
     * Forwards the view's resource entry name, so renaming a button id in the layout changes the
     * string the native side receives.
     */
    private fun onButtonTapped(v: View?) {
        if (v == null) return
        val resourceName = requireContext().resources.getResourceEntryName(v.id)
        FirebaseCrashlytics.getInstance().log("onButtonTapped:$resourceName")
        onButtonTappedCpp(resourceName)
    }

    /**
     * Always returns true, so the long press is consumed and no click follows it.
     */
    private fun onButtonLongTapped(v: View?): Boolean {
        if (v == null) return true
        val resourceName = requireContext().resources.getResourceEntryName(v.id)
        FirebaseCrashlytics.getInstance().log("onButtonLongTapped:$resourceName")
        onButtonLongTappedCpp(resourceName)
        return true
    }

    /**
     * Reads two big-endian 4-byte values at offset and offset+4 and returns the first divided by
     * the second. When an int is negative, its two's-complement negation is read back as a float
     * and then negated; otherwise the same bytes are read as a float directly.
     */
    private fun getAttributeFloat(bytes: ByteArray, offset: Int): Float {
        val inum: Int = ByteBuffer.wrap(bytes, offset, 4).int
        val num =
            if (inum < 0) -1f * ByteBuffer.allocate(4).putInt(-inum).getFloat(0)
            else (ByteBuffer.wrap(bytes, offset, 4).float)
        val inum2: Int = ByteBuffer.wrap(bytes, offset + 4, 4).int
        val den =
            if (inum2 < 0) -1f * ByteBuffer.allocate(4).putInt(-inum2).getFloat(0)
            else (ByteBuffer.wrap(bytes, offset + 4, 4).float)
        return num / den
    }

    /**
     * Fills a MemoryInfo from ActivityManager; the callers log availMem in MiB and the lowMemory
     * flag to the crash log.
     */
    private fun getAvailableMemory(): ActivityManager.MemoryInfo {
        val activityManager =
            requireActivity().getSystemService(AppCompatActivity.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }
    /**
     * Returns the window width in pixels: current window metrics on R and later, the default
     * display's metrics before.
     */
    private fun getScreenWidth(): Int {
        var width: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = requireActivity().windowManager.currentWindowMetrics
            width = windowMetrics.bounds.width()
        } else {
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
        }
        DebugLog.logWarning("screen width $width");
        return width
    }
    /**
     * Returns the window height in pixels; same split by API level as getScreenWidth.
     */
    private fun getScreenHeight(): Int {
        var height: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = requireActivity().windowManager.currentWindowMetrics
            height = windowMetrics.bounds.height()
        } else {
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            height = displayMetrics.heightPixels
        }
        DebugLog.logWarning("screen height $height");
        return height
    }

    /**
     * Enters a compass mode that may lie past the enum, so it sets filterType directly instead of
     * going through changeFilterType, which would index FilterType.entries. The slider is hidden
     * because these modes take no value from it.
     */
    private fun adjustCompass(filterType: Int): Boolean {
        this.filterType = filterType
        changeFilterTypeCpp(filterType)
        _binding?.navigateButton?.setText(resources.getString(R.string.adjust_compass))
        _binding?.zoomSlider?.visibility = View.INVISIBLE
        // Before P, the save and cancel buttons lose their tint list and fall back to their
        // default background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            _binding?.saveButton?.backgroundTintList = null
            _binding?.cancelButton?.backgroundTintList = null
        }
        return true
    }

    /**
     * Runs the block at once on the calling thread and discards its result.
     */
    private fun <T> callActivity(block: () -> T) {
        block()
    }

    /**
     * Locks the screen orientation, disables the shutter button and clears the copied EXIF before
     * the capture, so the shot is taken in one orientation and carries no data from an opened
     * photo.
     */
    private fun cameraShotSub(shotOption: Boolean) {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        _binding?.clearButton?.isEnabled = false
        exifHash = null
        // The old bitmaps are recycled, and cameraPhotoBmp is cleared before the capture starts.
        // The wait loop below then ends only when shotCapture delivers a new frame, not the
        // previous one, or when the shot has finished (pauseF cleared).
        this.mainPhotoBmp?.recycle()
        this.mainPhotoBmp = null
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        this.cameraView?.pause()
        // Set before the capture coroutine starts. onPause sets it too, so the wait loop below
        // also ends if the fragment pauses.
        pauseF = true
        this.scope.launch(Dispatchers.IO) {
            shotCapture(shotOption)
            // wait until the camera frame has been captured
            while (cameraPhotoBmp == null && pauseF) {
                delay(500)
            }
            mainPhotoRender()
        }
    }

    /**
     * FilterType.entries[index] throws for an index of 11 or more, so compass values past the enum
     * cannot come through here.
     */
    private fun changeFilterType(index: Int) {
        changeFilterType(FilterType.entries[index])
    }

    /**
     * Adds the popup on top instead of replacing this fragment, so this view stays underneath. A
     * playing camera is paused, and the popup gets a callback to play it again. The transaction is
     * posted, so callers on other threads can use this method.
     */
    private fun changeFragment(fragment: PopupFragment, tag: String, reverseAnimation: Boolean = false) {
        DebugLog.logInfo("===ChangeFragment:$tag===")
        // Cleared by onBackStackChanged once this fragment is the only one left.
        onActivityF = true
        if (this.cameraView?.isPlaying == true) {
            this.cameraView?.pause()
            fragment.callback = { this.cameraView?.play() }
        }
        FirebaseCrashlytics.getInstance().log("ChangeFragment:$tag")
        Handler(Looper.getMainLooper()).post {
            val beginTransaction = parentFragmentManager.beginTransaction()
            // Being on the back stack lets the back button pop the popup, which fires
            // onBackStackChanged.
            beginTransaction.addToBackStack("Yama")
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            if (reverseAnimation) {
                beginTransaction.setCustomAnimations(R.anim.popup_enter_reverse, R.anim.popup_exit, R.anim.popup_enter_reverse, R.anim.popup_pop_exit)
            } else {
                beginTransaction.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_exit, R.anim.popup_pop_exit)
            }
            beginTransaction.setReorderingAllowed(true)
            beginTransaction.add(R.id.fragmentContainerView, fragment, tag)
            beginTransaction.commit()
        }
    }

    /**
     * Lays the camera image, the rendered view and button labels onto one bitmap. The output takes
     * the camera photo's size, or, with no camera photo or in 360 mode, a 4:3 canvas at 1.5× the
     * rendered size. It returns null after reporting a failure.
     */
    private fun composePhoto(cameraPhotoBmp: Bitmap?, mainPhotoBmp: Bitmap, option: Int): Bitmap? {
        val defaultSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val canvasWidth: Float
        val canvasHeight: Float
        if (cameraPhotoBmp == null || this.is360PhotoModeCpp()) {
            // Worked example: a 2000×1000 render gives a 3000×2250 canvas, and a 1000×2000 render
            // gives 2250×3000; either way the canvas is 4:3 in the render's orientation.
            if (mainPhotoBmp.width > mainPhotoBmp.height) {
                canvasWidth = mainPhotoBmp.width.toFloat() * 1.5f
                canvasHeight = ((mainPhotoBmp.width.toFloat() * 3.0f / 4.0f) * 1.5f)
            } else {
                canvasWidth = ((mainPhotoBmp.height.toFloat() * 3.0f / 4.0f) * 1.5f)
                canvasHeight = (mainPhotoBmp.height.toFloat() * 1.5f)
            }
        } else {
            canvasWidth = cameraPhotoBmp.width.toFloat()
            canvasHeight = cameraPhotoBmp.height.toFloat()
        }
        var cameraSurfaceRatio = PointOffset(0f, 0f, 0f, 0f)
        cameraSurfaceRatio.offset = FloatPair(canvasWidth, canvasHeight)
        var sheerViewRatio = PointOffset(0f, 0f, 0f, 0f)
        val mainSurfaceRatioValue: Float = mainPhotoBmp.width.toFloat() / mainPhotoBmp.height.toFloat()
        val canvasRatio: Float = cameraSurfaceRatio.offset.x / cameraSurfaceRatio.offset.y
        val photoScale: Float
        val scissorScale: Float
        // Used only in the log lines below; the drawing never reads them.
        var renderWidth: Int = (canvasHeight * mainSurfaceRatioValue).toInt()
        var renderHeight: Int = (canvasWidth / mainSurfaceRatioValue).toInt()
        val shotPhotoFullScreen: Boolean = defaultSharedPreferences.getBoolean("swPhotoCrop", true)
        // A render narrower than the canvas is fitted by height. Example: a 1080×2160 render (0.5)
        // on a 3000×4000 canvas (0.75) keeps a 1080×1440 part, so photoScale = 4000/1440 ≈ 2.78.
        // The render then spans 3000 px wide, and the extra height falls outside the bitmap.
        if (mainSurfaceRatioValue < canvasRatio) {
            renderHeight = canvasHeight.toInt()
            sheerViewRatio.offset.x = mainPhotoBmp.width.toFloat()
            // With swPhotoCrop on, the kept part has the canvas aspect. With it off, the native
            // scissor height is used, and the output width below shrinks to match, so the result
            // no longer has the canvas aspect.
            sheerViewRatio.offset.y = Math.rint((if (shotPhotoFullScreen) {
                (sheerViewRatio.offset.x / canvasRatio)} else {scissorsize.height}).toDouble()).toFloat()
            sheerViewRatio.point.y = (Math.rint((scissorsize.height - sheerViewRatio.offset.y).toDouble()).toFloat() / 2.0f)
            photoScale = (cameraSurfaceRatio.offset.y / sheerViewRatio.offset.y)
            scissorScale = scissorsize.height / sheerViewRatio.offset.y
            if (!shotPhotoFullScreen) {
                cameraSurfaceRatio.offset.x = Math.rint((sheerViewRatio.offset.x * photoScale).toDouble()).toFloat()
            }
        } else {
            // The mirror case: a render wider than the canvas is fitted by width and the kept
            // height is the full render height.
            renderWidth = canvasWidth.toInt()
            sheerViewRatio.offset.x = Math.rint((if (shotPhotoFullScreen) {(mainPhotoBmp.height.toFloat() * canvasRatio)} else {scissorsize.width}).toDouble()).toFloat()
            sheerViewRatio.offset.y = mainPhotoBmp.height.toFloat()
            sheerViewRatio.point.x = (Math.rint((scissorsize.width - sheerViewRatio.offset.x).toDouble()).toFloat() / 2.0f)
            photoScale = (cameraSurfaceRatio.offset.x / sheerViewRatio.offset.x)
            scissorScale = scissorsize.width / sheerViewRatio.offset.x
            if (!shotPhotoFullScreen) {
                cameraSurfaceRatio.offset.y = Math.rint((sheerViewRatio.offset.y * photoScale).toDouble()).toFloat()
            }
        }
        DebugLog.logWarning("CW/CH=" + canvasWidth + "/" + canvasHeight)
        DebugLog.logWarning(" W/H =" + renderWidth + "/" + renderHeight)
        DebugLog.logWarning("mainViewRender:A photoCreate Start")
        DebugLog.logWarning("PhotoRender: draw camera surface")
        // Zoom below 1 is treated as 1, so a composed photo is never smaller than the camera
        // frame.
        val zoomScale = max(1.0f, zoom)
        var photoBmp: Bitmap? = null
        val photoBitmapCanvas: Canvas
        try {
            photoBmp = Bitmap.createBitmap(cameraSurfaceRatio.offset.x.toInt(), cameraSurfaceRatio.offset.y.toInt(), Bitmap.Config.ARGB_8888)
            photoBmp.setHasAlpha(true)
            photoBitmapCanvas = Canvas(photoBmp)
            if (cameraPhotoBmp != null) {
                // Pre-operations apply to points in reverse order: move the camera centre to the
                // origin, scale by zoom and then by scissorScale, shift by the view-centre offset,
                // and finally move to the centre of the output.
                val matrixSurfaceRatio = Matrix()
                matrixSurfaceRatio.preTranslate(cameraSurfaceRatio.offset.x / 2.0f, cameraSurfaceRatio.offset.y / 2.0f)
                matrixSurfaceRatio.preTranslate(centerX * photoScale, -centerY * photoScale)
                matrixSurfaceRatio.preScale(scissorScale, scissorScale)
                matrixSurfaceRatio.preScale(zoomScale, zoomScale)
                matrixSurfaceRatio.preTranslate(-(canvasWidth / 2.0f), -(canvasHeight / 2.0f))
                photoBitmapCanvas.drawBitmap(cameraPhotoBmp, matrixSurfaceRatio, Paint())
            }
        } catch (e1: Exception) {
            FirebaseCrashlytics.getInstance().log("Error:" + e1.message)
            Toaster.show("Error:" + e1.localizedMessage)
            FirebaseCrashlytics.getInstance().recordException(e1)
            photoBmp?.recycle()
            shotFinish()
            return null
        }
        DebugLog.logWarning("PhotoRender: draw main surface")
        val mainSurfacePaint = Paint()
        // SRC_OVER keeps the camera image wherever the rendered view is transparent.
        mainSurfacePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        val mainSurfaceMatrix = Matrix()
        mainSurfaceMatrix.preTranslate(cameraSurfaceRatio.offset.x / 2.0f, cameraSurfaceRatio.offset.y / 2.0f)
        mainSurfaceMatrix.preScale(photoScale, photoScale)
        mainSurfaceMatrix.preTranslate(-(mainPhotoBmp.width.toFloat() / 2.0f), -(mainPhotoBmp.height.toFloat() / 2.0f))
        photoBitmapCanvas.drawBitmap(mainPhotoBmp, mainSurfaceMatrix, mainSurfacePaint)
        // Shrinks the labels by the same factor as the kept part of the render; in crop mode one
        // of the two ratios is 1, so the labels are never enlarged beyond photoScale.
        val uiScale = min(sheerViewRatio.offset.x / mainPhotoBmp.width.toFloat(), sheerViewRatio.offset.y / mainPhotoBmp.height.toFloat())
        val uiMatrix = Matrix()
        DebugLog.logWarning("shotUI:$option ${cameraSurfaceRatio.offset.x} ${cameraSurfaceRatio.offset.y} ${mainPhotoBmp.width.toFloat()}")
        // option is the photo orientation, and (option−1) quarter turns place and rotate the label
        // strip. Option 1 gives no rotation, anchored at (W/2, H), bottom centre. Option 0 gives
        // −90° with sin = −1 and cos = 0, anchored at (W, H/2), the middle of the right edge.
        uiMatrix.preTranslate((cameraSurfaceRatio.offset.x * (0.5f - 0.5f * sin(((option - 1).toFloat() * 1.5707964f).toDouble()).toFloat())), (cameraSurfaceRatio.offset.y * (0.5f + 0.5f * cos(((option - 1).toFloat() * 1.5707964f).toDouble()).toFloat())))
        uiMatrix.preRotate((((option - 1).toFloat()) * 90.0f))
        uiMatrix.preScale(uiScale, uiScale)
        uiMatrix.preScale(photoScale, photoScale)
        // Moves the label row's reference point to the origin: half the render width across, and
        // two button heights below the zoom-in button's top.
        uiMatrix.preTranslate(-(mainPhotoBmp.width.toFloat() / 2.0f), -(binding.zoomInButton.y + binding.zoomInButton.height * 2))
        DebugLog.logWarning("PhotoRender: draw label")
        // The swPhotoTarget preference, on by default, controls whether these three buttons appear
        // in the photo.
        if (defaultSharedPreferences.getBoolean("swPhotoTarget", true)) {
            drawLabel(photoBitmapCanvas, uiMatrix, R.id.leftButton)
            drawLabel(photoBitmapCanvas, uiMatrix, R.id.recenterButton)
            drawLabel(photoBitmapCanvas, uiMatrix, R.id.zoomInButton)
        }
        photoBitmapCanvas.save()
        return photoBmp
    }

    /**
     * Field of view, AR delay and gyro calibration appear only while the camera is shown, because
     * they tune the camera overlay. The compass entries are always present.
     */
    private fun createCollectMenu(menu: Menu) {
        if (!cameraHidden) {
            menu.add(R.string.adjust_fov).setOnMenuItemClickListener { item ->
                changeFilterType(FilterType.kAdjustFieldOfView)
                // Sends the stored value of the new mode at once, so native code starts from the
                // value shown on the slider.
                rightSliderChangeCpp(filterValues[filterType][0])
                true
            }
            menu.add(R.string.adjust_ar_delay).setOnMenuItemClickListener { item ->
                changeFilterType(FilterType.kAdjustARDelay)
                rightSliderChangeCpp(filterValues[filterType][0])
                true
            }
            menu.add(R.string.calibrate_gyro).setOnMenuItemClickListener { item ->
                val calibrateGyro = FilterType.kCalibrateGyro.ordinal
                filterType = calibrateGyro
                changeFilterTypeCpp(calibrateGyro)
                _binding?.zoomSlider?.visibility = View.INVISIBLE
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    _binding?.saveButton?.backgroundTintList = null
                    _binding?.cancelButton?.backgroundTintList = null
                }
                true
            }
        }
        // The six modes send kAdjustCompass.ordinal plus 0 to 5 (10 to 15), and reset sends 16 to
        // native code without changing filterType or the slider.
        menu.addSubMenu(R.string.adjust_compass).let {
            it.add(R.string.compass_mode_0).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal)
            }
            it.add(R.string.compass_mode_1).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 1)
            }
            it.add(R.string.compass_mode_2).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 2)
            }
            it.add(R.string.compass_mode_3).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 3)
            }
            it.add(R.string.compass_mode_4).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 4)
            }
            it.add(R.string.compass_mode_5).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 5)
            }
            it.add(R.string.filter_reset).setOnMenuItemClickListener { item ->
                changeFilterTypeCpp(FilterType.kAdjustCompass.ordinal + 6)
                true
            }
        }
    }

    /**
     * Only an OK result carrying a URI opens a photo; every other outcome tells native code the
     * album closed. onActivityF is cleared in every case so the menu works again.
     */
    private fun createImagePicker() {
        this.imagePicker =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    if (result.data?.data != null) {
                        val uri = result.data?.data
                        if (uri != null) {
                            Toast.makeText(requireContext(), "Loading...", Toast.LENGTH_SHORT).show()
                            openPhotoUri(uri)
                            DebugLog.logWarning("show open ad open image")
                        }
                    } else {
                        (requireActivity() as ARYamaNaviActivity).setNotificationCpp("CloseAlbumNotification", arrayOf())
                    }
                } else {
                    (requireActivity() as ARYamaNaviActivity).setNotificationCpp("CloseAlbumNotification", arrayOf())
                }
                onActivityF = false
            }
    }
    /**
     * Handles three independent parts of an intent in order. First, alarm extras are forwarded as
     * a local notification. Second, a geo or https location is read, from the data string or from
     * a shared link. Third, an attached stream is opened as a photo. An exception in one part does
     * not stop the next, because each has its own catch.
     */
    private fun resumeIntent(intent: Intent){
        val mainactivity = requireActivity() as ARYamaNaviActivity
        intent.getStringExtra(AlarmReceiver.contentKey)?.let {
            DebugLog.logVerbose("INTENT:create:" + intent.getStringExtra(AlarmReceiver.contentKey))
            DebugLog.logVerbose("INTENT:class :" + intent.getStringExtra(AlarmReceiver.classKey))
            DebugLog.logVerbose("INTENT:object:" + intent.getStringExtra(AlarmReceiver.objectKey))
            mainactivity.setNotificationCpp( "LocalNotification", arrayOf(
                AlarmReceiver.classKey, intent.getStringExtra(AlarmReceiver.classKey).orEmpty(),
                AlarmReceiver.objectKey, intent.getStringExtra(AlarmReceiver.objectKey).orEmpty()
            ))
        }
            try {
                // Starts as the data string and may be replaced by a geo string built from a
                // shared link below.
                var intentString: String? = intent.dataString
                if (intent.action == Intent.ACTION_SEND) {
                    // For ACTION_SEND the link comes from EXTRA_TEXT and the place name from
                    // EXTRA_SUBJECT; without text nothing in this block runs.
                    var dataString = intent?.extras?.getString(Intent.EXTRA_TEXT)

                    var dataSubject = intent?.extras?.getString(Intent.EXTRA_SUBJECT)
                    dataString?.let {
                        // Follow the shared link one hop only to read its redirect target
                        val uri = URL(it)
                        val connection = uri.openConnection() as HttpURLConnection
                        try {
                            connection.requestMethod = "GET"
                            // Redirects are not followed, so the Location header holds the
                            // expanded link; if the request fails, dataString keeps the shared
                            // text.
                            connection.instanceFollowRedirects = false
                            connection.connect()
                            dataString = connection.getHeaderField("location")
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(dataString!!)
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } finally {
                            connection.disconnect()
                        }

                        // The last path segment "data=...!..." holds either a place id (1s0x...:...) or 3d/4d coordinates
                        try {
                            // Example of the second branch: a segment "data=...!3d12.5!4d34.25"
                            // yields "geo:12.5,34.25", plus "(name)" when a subject was shared.
                            // The last "3d" and "4d" parts win when a field repeats.
                            val dataSegment = Uri.parse(dataString).pathSegments.last()
                            if (dataSegment.startsWith("data=")) {
                                val place = dataSegment.split("!")
                                if (place.last().startsWith("1s0x")) {
                                    // The id is the part after the last ':' of the last "!" field;
                                    // the place-details reply is decoded with lenient parsing and
                                    // unknown keys skipped.
                                    val cid =
                                        place.last().split(":").last()
                                    val placeConnection =
                                        URL("https://maps.googleapis.com/maps/api/place/details/json?cid=$cid&key=YOUR_PLACES_API_KEY").openConnection() as HttpURLConnection
                                    val json = Json {
                                        isLenient = true
                                        ignoreUnknownKeys = true
                                    }
                                    val jsonData =
                                        json.decodeFromStream<JsonData>(placeConnection.inputStream)

                                    intentString =
                                        "geo:" + jsonData.result.geometry.location.lat + "," + jsonData.result.geometry.location.lng
                                    dataSubject?.let {
                                        intentString += "(" + dataSubject + ")"
                                    }
                                } else {
                                    val lat = place.lastOrNull { segment -> segment.startsWith("3d") }
                                        ?.substring(2)
                                    val lng = place.lastOrNull { segment -> segment.startsWith("4d") }
                                        ?.substring(2)
                                    if (lat != null && lng != null) {
                                        intentString = "geo:$lat,$lng"
                                        dataSubject?.let {
                                            intentString += "($dataSubject)"
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(dataString.toString())
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } finally {
                            connection.disconnect()
                        }
                        // Stays null only when a shared intent with no data string produced no
                        // coordinates; the dialog is shown 100 ms later through the main looper.
                        if (intentString == null) {
                            val dlg = AlertDialog.Builder(requireContext(), R.style.Theme_OkCancelDialog)
                                .setMessage(requireContext().getString(R.string.cannot_parse_location))
                                .setPositiveButton(requireContext().getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                                }
                                    .create()
                            val handler = android.os.Handler(Looper.getMainLooper())
                            handler.postDelayed({ dlg.show() }, 100)
                        }
                    }
                }
                intentString?.let {
                    // Only geo: and https: strings go on; anything else leaves the location and
                    // image unchanged.
                    if (!it.startsWith("geo:") && !it.startsWith("https:")) return@let
                    val uri = Uri.parse(
                        if (it.startsWith("geo:") && !it.startsWith("geo://"))
                            "geo://" + it.substring(4)
                        else
                            it
                    )
                    var file = uri.host.toString()
                    // Takes what follows the first '@' in the path: "/place/@12.5,34.25,15z" gives
                    // "12.5,34.25,15z".
                    if (uri.path.toString().contains("@")) {
                        file = uri.path.toString().split("@")[1]
                    }
                    // An "ll" query parameter takes precedence over the host or '@' part.
                    var intentLatLng = uri.getQueryParameter("ll") ?: file
                    // Splitting on ',' and '(' turns "12.5,34.25(Peak)" into ["12.5", "34.25",
                    // "Peak)"]; the third part becomes the locality only if it ends with ')', and
                    // a "pn" parameter overrides it.
                    intentLatLng.split(",", "(").let { latlng ->
                        if (latlng.size < 2) return@let
                        val location = Location("----")

                        // A non-numeric part throws here; the outer catch then skips the rest of
                        // this block, including the image parameter.
                        location.latitude = latlng[0].toDouble()
                        location.longitude = latlng[1].toDouble()
                        location.altitude = uri.getQueryParameter("alt")?.toDouble() ?: 0.0
                        locality = ""
                        if (latlng.size >= 3 && latlng[2].endsWith(")"))
                            locality = latlng[2].dropLast(1)
                        locality = uri.getQueryParameter("pn") ?: locality
                        newIntentCpp()
                        arYama?.setIntentLocation(location, locality)
                    }
                    // The parameter is "url,rotz1,rotx,rotz0,dcompassX" in degrees, and missing
                    // angles default to 0. The sample-panorama link ",-4.3,-0.5" gives rotz1 =
                    // −4.3, rotx = −0.5, rotz0 = 0, dcompassX = 0. resumePhotoView turns these
                    // into radians.
                    if (uri.getQueryParameter("image") != null) {
                        val splitter = uri.getQueryParameter("image")!!.split(",")
                        if (splitter.isEmpty())
                            return@let
                        val intentImageURI = Uri.parse(splitter[0])
                        if (intentImageURI == null)
                            return@let

                        rotz1 = if (splitter.size >= 2) splitter[1].toFloat() else 0f
                        rotx = if (splitter.size >= 3) splitter[2].toFloat() else 0f
                        rotz0 = if (splitter.size >= 4) splitter[3].toFloat() else 0f
                        dcompassX = if (splitter.size >= 5) splitter[4].toFloat() else 0f

                        newIntentCpp()
                        // Blocks the calling thread until the photo has been opened, so onResume
                        // continues only after cameraPhotoBmp is set.
                        runBlocking(Dispatchers.IO) {
                            openPhotoUri(intentImageURI)
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        try {
            // Checked even when a location was found above, so one intent can set a location and
            // open an attached image.
            intent.extras?.get(Intent.EXTRA_STREAM)?.let{
                val uri = Uri.parse(it.toString())
                uri?.let{
                    newIntentCpp()
                    openPhotoUri(uri)
                }
            }
        } catch (e: Exception) {
            DebugLog.logWarning("imageURI:error:" + e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    /**
     * A 2:1 bitmap is treated as a 360° sphere and gets the four angles converted to radians (90°
     * ≈ 1.5708). Any other bitmap gets a GL view inserted at index 0, below the other children,
     * and the camera counts as shown.
     */
    fun resumePhotoView() {
        try {
            if (Companion.checkDoubleWidth()) {
                openSphereCpp()
                set360PhotoRotZXZCpp(
                    rotz1 * Math.PI.toFloat() / 180f,
                    rotx * Math.PI.toFloat() / 180f,
                    rotz0 * Math.PI.toFloat() / 180f,
                    dcompassX * Math.PI.toFloat() / 180f
                )

                Companion.hideFader()
            } else {
                openPhotoCpp()
                cameraView = GLCameraSurfaceView(requireContext(), cameraPhotoBmp!!, screenRotation, cameraPhotoFov)
                binding.bottomLayout.addView(cameraView, 0)
                binding.mainSurface.cameraView = cameraView
                cameraHidden = false
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AlertDialog.Builder(requireContext(), R.style.Theme_OkCancelDialog).setTitle("Error")
                .setMessage(e.toString())
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                }.create().show()
            openPhotoCpp()
            Companion.hideFader()
        }
    }

    /**
     * makerData, when present, restores an opened photo's EXIF first; location, orientation and
     * the app's own tags are then written on top. The maker note carries the marker value that
     * openPhotoUri checks for a composed photo, followed by the native maker-note text.
     */
    fun saveComposeImage(bmp: Bitmap,
                                 makerData: Array<HashMap<String, Any>>?,
                                 byteOrder: ByteOrder?,
                                 openExif: Boolean,
                                 sensorOrientation: Int): ImageSaver {
        return ImageSaver(bmp, requireContext(), openExif).also {
            it.edit { exifHelper ->
                makerData?.let {
                    val exifTagHelper = ExifTagHelper()
                    exifTagHelper.restoreAttributes(
                        exifHelper, it, byteOrder
                    )
                }
                exifHelper.setLatLong(
                    LocationManager.getCurrentLocation().latitude,
                    LocationManager.getCurrentLocation().longitude
                )
                exifHelper.setAltitude(LocationManager.getCurrentLocation().altitude)
                exifHelper.resetOrientation()
                // Indexed by the native photo orientation: 0 gives ROTATE_90, 1 NORMAL, 2
                // ROTATE_270, 3 ROTATE_180; index 4 repeats ROTATE_90, and any other index throws.
                val rotList = arrayOf(
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_NORMAL,
                    ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_ROTATE_180,
                    ExifInterface.ORIENTATION_ROTATE_90
                )
                exifHelper.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    rotList[sensorOrientation].toString()
                )
                exifHelper.setAttribute(ExifInterface.TAG_MAKE, "ARYamaNavi")
                exifHelper.setAttribute(ExifInterface.TAG_MAKER_NOTE, "[2858944433,$makerNote1]")
                exifHelper.setAttribute(ExifInterface.TAG_USER_COMMENT, "ARYamaNavi\n[2858944433,$makerNote1]")
            }
        }
    }

    /**
     * Saves the unmodified camera bitmap on IO with the current location and device rotation. It
     * returns at once when there is no camera bitmap, and the callback runs on the IO thread after
     * the commit.
     */
    fun saveOriginalImage(update: ((Bitmap) -> Unit)?) {
        val bmp = cameraPhotoBmp ?: return
        // Rotation is taken when the save is requested, not when it runs
        val rot = devicerot
        scope.launch(Dispatchers.IO) {
            // Serialises saves, so two original-photo saves never write through ImageSaver at the
            // same time.
            saveMutex.lock()
            ImageSaver(bmp, requireContext(),false).also {
                it.edit { exif ->
                    exif.setLatLong(
                        LocationManager.getCurrentLocation().latitude,
                        LocationManager.getCurrentLocation().longitude
                    )
                    exif.setAltitude(LocationManager.getCurrentLocation().altitude)
                    exif.resetOrientation()
                    DebugLog.logWarning("drot:" + rot + " " + exif.rotationDegrees)
                    // setDeviceRot values: 1 gives a 270° tag, −1 gives 90°, ±2 give 180°, and
                    // anything else gives 0°.
                    when (rot) {
                        1 -> exif.rotate(270)
                        -1 -> exif.rotate(90)
                        2 -> exif.rotate(180)
                        -2 -> exif.rotate(180)
                        else -> exif.rotate(0)
                    }
                    exif.setAttribute(ExifInterface.TAG_MAKE, "ARYamaNavi")
                    // Uses the other marker value, which openPhotoUri reads back as an original
                    // photo and uses without the gyro warning.
                    exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, "[2858944432,$makerNote1]")
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "ARYamaNavi\n[2858944432,$makerNote1]")
                }
                it.commit()
                saveMutex.unlock()
                imageSaver = it
                update?.invoke(bmp)
            }
        }
    }
    private fun setFov() {
        // Without a camera view, both axes fall back to 1.16, the same value as the default
        // cameraPhotoFov.
        val fov = cameraView?.fieldOfView ?:  FieldOfViewDegrees(
            1.16,
            1.16
        )
        setFovCpp(fov.x.toFloat(), fov.y.toFloat())
    }
    fun setFilterSliderValue(value : Float){
        // Posts through the current instance's view, so the slider changes on the UI thread and
        // nothing runs once the view is gone.
        ARYamaNaviFragment.instance?.view?.post {
            _binding?.apply {
                zoomSlider?.values = listOf(value)
            }
        }
    }

    /**
     * Reads the image twice: one stream for EXIF and a second, opened afresh, for decoding,
     * because the first stream has been consumed. It then derives field of view, time, rotation,
     * location and orientation, passes them to ARYama and native code, and finally shows the
     * photo.
     */
    private fun openPhotoUri(uri: Uri) {
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        try {
            openInputStream(uri)?.let { inputStream ->

                val exif = ExifInterface(inputStream)
                // Kept in the companion so that a later composed photo can copy this photo's EXIF.
                exifHash = ExifTagHelper().getAttributeMaps(exif)
                byteOrder = ExifTagHelper().getByteOrder(exif)
                inputStream.close()

                val inputStream2 = openInputStream(uri)

                exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)?.let {
                    if (it.toDouble() != 0.0) {
                        // Example: a 28 mm equivalent gives 2 × atan(17.5/28) = 2 × 0.559 ≈ 1.117,
                        // against the default of 1.16. A zero focal length is skipped to avoid
                        // dividing by zero.
                        cameraPhotoFov = 2 * atan(2.0 * 8.75 / it.toDouble())
                    }
                }

                (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME))?.let {
                    // EXIF dates carry no zone, so SimpleDateFormat uses the device's default time
                    // zone; the result is passed in seconds since 1970.
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(it)?.let {
                        arYama?.setTime(it.time.toDouble() / 1000)
                    }
                }

                cameraPhotoBmp = BitmapFactory.decodeStream(inputStream2)
                // Screen tilt in radians for each EXIF orientation value
                val orientationTable = floatArrayOf(
                    1.5707964f, 1.5707964f, 1.5707964f, -1.5707964f, -1.5707964f, 3.1415927f, 0f, 0f, 3.1415927f
                )
                // The EXIF value is clamped to 0..8 so it always indexes both nine-element tables.
                // 3 and 4 rotate 180°, 5 and 8 rotate 270°, 6 and 7 rotate 90°; the mirrored
                // variants are rotated but not flipped.
                val orientation = min(max(0, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)), 8)
                (intArrayOf(0, 0, 0, 180, 180, 270, 90, 90, 270)[orientation]).takeIf { it != 0 }?.let {
                    with(Matrix()) {
                        postRotate(it.toFloat())
                        val bitmap =
                            Bitmap.createBitmap(
                                cameraPhotoBmp!!,
                                0,
                                0,
                                cameraPhotoBmp!!.width,
                                cameraPhotoBmp!!.height,
                                this,
                                true
                            )
                        cameraPhotoBmp?.recycle()
                        cameraPhotoBmp = bitmap
                    }
                }

                // Kept for the GL view and for onRotateButtonTapped, which builds its camera view
                // with this value.
                screenRotation = getScreenRotation()

                val photoLocation = exif.latLong?.let {
                    DebugLog.logVerbose("GPS:" + it[0] + ", " + it[1] + ", " + exif.getAltitude(0.0))
                    val location = Location(null as String?)
                    location.latitude = it[0]
                    location.longitude = it[1]

                    // The altitude is used only when the GPS altitude tag exists, so ARYama can
                    // tell a real altitude of 0 from a missing one.
                    val useAltitude = if (exif.hasAttribute(ExifInterface.TAG_GPS_ALTITUDE)) {
                        location.altitude = exif.getAltitude(0.0)
                        true
                    } else {
                        false
                    }

                    arYama?.setPhotoLocation(location, useAltitude)
                    location
                } ?: run {
                    // No GPS in the photo: a dialog offers the map, shown a second later so it
                    // appears after the photo view is set up.
                    val alertDialog = AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_Dialog_Alert)
                        .setMessage(requireContext().getString(R.string.photo_gps_not_found))
                        .setPositiveButton(requireContext().getString(android.R.string.ok)) { _, _ -> }
                        .setCancelable(false)
                        .setNegativeButton(requireContext().getString(R.string.map_button)) { dialog: DialogInterface?, which: Int -> onMapButtonTapped(null)
                        }
                        .create()
                    Handler(Looper.getMainLooper()).postDelayed({ alertDialog.show() }, 1000)
                    null
                }

                var direction = exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, .0).toFloat()
                // A magnetic bearing is corrected by the declination at the photo's place,
                // computed for today's date. A bearing of 100° with a declination of −8° becomes
                // 92°.
                if (exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF) == "M" && photoLocation != null) {
                    val geom = GeomagneticField(
                        photoLocation.latitude.toFloat(),
                        photoLocation.longitude.toFloat(),
                        photoLocation.altitude.toFloat(),
                        Date().time
                    )
                    direction += geom.declination
                }

                // Default orientation: yaw by the bearing about the up axis (Y), then tilt −90°
                // about X.
                qx =
                    Quaternion().rotate(angleToRadian(direction), Vector3(0f, 1f, 0f)) *
                            Quaternion().rotate(-1.5707964f, Vector3().X)
                try {
                    var makeByARYamaNavi = false
                    val make = exif.getAttribute(ExifInterface.TAG_MAKE) ?: ""
                    if (make == "ARYamaNavi") {
                        exif.getAttribute("")
                        var text = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE) ?: ""
                        if (text == "") {
                            text = exif.getAttribute(ExifInterface.TAG_USER_COMMENT) ?: ""
                        }
                        // Expects a JSON array of exactly five numbers, [marker, w, x, y, z],
                        // after the first '['. setMakerNote therefore has to supply four
                        // comma-separated numbers, or the count check drops the quaternion.
                        text.indexOf("[").takeIf { it >= 0 }?.let {
                            text.substring(it)
                        }?.let {
                            Json.decodeFromString(
                                ListSerializer(Double.serializer()),
                                it
                            )
                        }?.takeIf { it.count() == 5 }?.let { value ->
                            val address = value[0].toLong()
                            DebugLog.logWarning("address:" + String.format("%X", address))
                            var quaternion = Quaternion()
                            if (address == 2858944432L) {
                                // The saved order is w, x, y, z, while the constructor takes x, y,
                                // z, w, so value[1] goes last.
                                quaternion =
                                    Quaternion(
                                        value[2].toFloat(),
                                        value[3].toFloat(),
                                        value[4].toFloat(),
                                        value[1].toFloat()
                                    )
                                makeByARYamaNavi = true
                            }
                            // The composed-photo marker sets the same quaternion and also warns, a
                            // second later, that the gyro needs correcting.
                            if (address == 2858944433L) {
                                quaternion =
                                    Quaternion(
                                        value[2].toFloat(),
                                        value[3].toFloat(),
                                        value[4].toFloat(),
                                        value[1].toFloat()
                                    )
                                val msgWindow = AlertDialog.Builder(
                                    requireContext(),
                                    R.style.Theme_AppCompat_Dialog_Alert
                                )
                                    .setTitle(R.string.need_correct_gyro_title)
                                    .setMessage(R.string.need_correct_gyro)
                                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                                    .create()
                                Handler(Looper.getMainLooper()).postDelayed(
                                    { msgWindow.show() },
                                    1000
                                )
                                makeByARYamaNavi = true
                            }
                            qx = quaternion
                            DebugLog.logWarning(
                                "qx1:" + qx.x + " " + qx.y + " " + qx.z + " " + qx.w
                            )
                        }
                    }

                    // Only when no app quaternion was found is the vendor maker note read; the
                    // Make tag has to match the string checked here.
                    if (!makeByARYamaNavi) {
                        val exifString = exif.getAttributeBytes(ExifInterface.TAG_MAKER_NOTE)
                        if (make == "Apple" && exifString != null) {
                            // Look up entry tag 8 in the maker note and read three floats at its data offset
                            var ds1ByteIndex = 14
                            val tag0x2004count =
                                ByteBuffer.wrap(exifString, ds1ByteIndex, 2).short
                            // Walks 12-byte entries that start at byte 16, after the 2-byte count
                            // at byte 14. At the entry tagged 8, the 4-byte value at entry+8 is an
                            // offset to three rationals, read as z, x, y.
                            for (i in 0 until tag0x2004count) {
                                ds1ByteIndex = 16 + i * 12
                                if (ByteBuffer.wrap(exifString, ds1ByteIndex, 2).short == 8.toShort()) {
                                    ds1ByteIndex = 24 + i * 12
                                    val tag8offset = ByteBuffer.wrap(exifString, ds1ByteIndex, 4).int
                                    val z = getAttributeFloat(exifString, tag8offset)
                                    val x = getAttributeFloat(exifString, tag8offset + 8)
                                    val y = getAttributeFloat(exifString, tag8offset + 16)
                                    val from = Vector3(0f, 0f, -1f)
                                    val to = Vector3(z, x, y)
                                    var rawRotation = orientationTable[orientation]
                                    // Only for orientation 0 or 1. The rotation is taken from
                                    // where the measured vector sends +Z, rounded to the nearest
                                    // quarter turn when the angle is at least the threshold away
                                    // from π/2. Example: an angle of −π/2 is π from π/2, so it
                                    // becomes −π/2.
                                    if (orientation <= 1) {
                                        val rotated = Quaternion().rotate(from, to) * Vector3(0f, 0f, 1f)
                                        val angle = atan2(rotated.x.toDouble(), rotated.y.toDouble())
                                        val halfPi = 1.5707964f.toDouble()
                                        if (abs(angle - halfPi) >= 1.9634954929351807) {
                                            rawRotation = (atan2(
                                                rotated.x.toDouble(),
                                                rotated.y.toDouble()
                                            ) / halfPi).roundToLong() * 1.5707964f
                                        }
                                    }
                                    // Combines the measured direction with the compass bearing
                                    // minus the screen roll, and the roll is then put back in
                                    // front; this orientation replaces the bearing-only default.
                                    val rawYAMA =
                                        Quaternion().rotate(from, to) * Quaternion().rotate(
                                            angleToRadian(direction) - rawRotation,
                                            Vector3(0f, 0f, 1f)
                                        )
                                    qx = Quaternion().rotate(
                                        rawRotation,
                                        Vector3(0f, 0f, 1f)
                                    ) * rawYAMA
                                    break
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                // Takes off the current screen rotation about Z, so a 90° screen turns the photo
                // by −90° before qx; onConfigurationChanged repeats this for each rotation.
                val qPhoto =
                    Quaternion().rotate(-angleToRadian(screenRotation), Vector3(0f, 0f, 1f)) * qx
                setPhotoQuatCpp(qPhoto.w, qPhoto.x, qPhoto.y, qPhoto.z)
                inputStream2?.close()
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // A photo that loaded starts the flat view in native code (a sphere is started in
        // resumePhotoView instead) and preloads an ad. A failure tells native code the photo
        // closed and returns to the current time.
        cameraPhotoBmp?.let {
            if (!checkDoubleWidth()) {
                photoDidLoadCpp()
            }
            loadInterstitialAd()
        } ?: run {
            (requireActivity() as ARYamaNaviActivity).setNotificationCpp(
                "ClosePhotoNotification",
                mutableListOf<String>().toTypedArray()
            )
            arYama?.resetTime()
        }

        // Runs whether or not loading worked, so the album guard is released and the fader covers
        // the switch to the new view.
        onActivityF = false
        showFader()
        resumePhotoView()
        arYama?.onResume()
        onResumeCpp()
    }

    /**
     * Unlike setScreen, this passes the whole screen size and the rotation read from the display
     * service, and it runs on the calling thread. onConfigurationChanged uses it right after a
     * rotation, before the views have been laid out again.
     */
    private fun presetScreen() {
        DebugLog.logWarning("LifeCycle setScreen")
        val rotation: Int
        val outsize: Point
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            rotation = (requireContext().applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY).rotation
            val wm = requireContext().applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val cm = wm.currentWindowMetrics

            outsize = Point(cm.bounds.width(), cm.bounds.height())
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            rotation = (requireContext().applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.rotation
            @Suppress("DEPRECATION")
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            outsize = Point(dm.widthPixels, dm.heightPixels)
        }
        DebugLog.logWarning(
            "surfaceChanged (" + requireView().width + ", " + outsize.x + ",  " + requireView().height + ", " + outsize.y +
                " " + rotation + " " + getScreenOrientation() + ")"
        )
        createCpp(outsize.x, outsize.y, rotation)
    }

    /**
     * The main surface lets go of the camera first, so it stops drawing from a view that is being
     * removed.
     */
    internal fun removeCamera() {
        _binding?.mainSurface?.cameraView = null
        _binding?.bottomLayout?.removeView(cameraView)
        cameraView = null
    }

    /**
     * Puts all four real filters back to their defaults and sends each to native code, first
     * selecting each filter there so the values reach the right one. Single values go to the right
     * thumb; pairs go to the left and then the right thumb. Finally the base filter is selected
     * again for both the slider and native code.
     */
    private fun resetAllFilter() {
        if (filterType < FilterType.kResetFilter.ordinal) {
            _binding?.zoomSlider?.values = filterValues[filterType]
        }
        for (i in 0 until FilterType.kResetFilter.ordinal) {
            filterValues[i] = filterDefaultValues[i]
            changeFilterTypeCpp(i)
            if (filterValues[i].size == 1) {
                rightSliderChangeCpp(filterValues[i][0])
            }
            else {
                leftSliderChangeCpp(filterValues[i][0])
                rightSliderChangeCpp(filterValues[i][1])
            }
        }
        changeFilterType(filterBase)
    }

    /**
     * While paused it only reports the attempt and does not create a camera. Otherwise it adds a
     * new camera view under the other children and plays or pauses it from the companion flags.
     */
    internal fun resumeCameraViewDelayed(fragment: ARYamaNaviFragment ) {
        if (pauseF) {
            FirebaseCrashlytics.getInstance().log("create camera in pause")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("create camera in pause"))
            Handler(Looper.getMainLooper()).postDelayed({
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("create camera in pause resume"))
            }, 60 * 1000)
        } else {
            // The first let only checks that the fragment is attached; requireContext cannot throw
            // inside it.
            fragment.context?.let { fragment.requireContext() }?.let {
                val view = GLCameraSurfaceView(it)
                fragment.cameraView = view
                fragment._binding?.bottomLayout?.addView(view, 0)
                fragment._binding?.mainSurface?.cameraView = fragment.cameraView
                if (cameraPreview) {
                    fragment.cameraView?.play()
                }
                if (cameraHidden) {
                    fragment.onPauseCamera()
                }
            } ?: run {
                FirebaseCrashlytics.getInstance()
                    .log("Fragment " + fragment.toString() + " not attached to a context.")
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("null context"))
                Handler(Looper.getMainLooper()).postDelayed({
                    FirebaseCrashlytics.getInstance()
                        .recordException(RuntimeException("null context resume"))
                }, 60 * 1000)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

        ): View {
        DebugLog.logWarning("LifeCycle Fragment onCreateView $savedInstanceState")
        FirebaseCrashlytics.getInstance().log("on create view")
        (requireActivity() as ARYamaNaviActivity).fullScreen()
        // The binding is inflated only when none exists, so a repeat call keeps the existing views
        // and skips the setup below.
        if (_binding != null) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("binding is not null"))
        }
        if (_binding == null) {
            _binding = NaviBinding.inflate(inflater, container, false)
            // Fades the start button 1 → 0.5 → 0.5 → 1 over 2 s, reversing forever.
            val pulseAnimation = ObjectAnimator.ofFloat(binding.startButton, "alpha", 1f, 0.5f, 0.5f, 1f)
            pulseAnimation.repeatCount = ObjectAnimator.INFINITE
            pulseAnimation.repeatMode = ObjectAnimator.REVERSE
            pulseAnimation.duration = 2000
            pulseAnimation.start()

            if (savedInstanceState == null)
                binding.navigateButton.text = resources.getString(R.string.drop_pin_message)
            PreferenceManager.getDefaultSharedPreferences(requireContext())

            // filter slider
            val seekBarProgress = 50
            DebugLog.logWarning("Load seekBar.progress:$seekBarProgress")
            // The density filter starts at 50 here; a saved value replaces it in the posted block
            // below.
            filterValues[FilterType.kDensityFilter.ordinal] = listOf(seekBarProgress.toFloat())

            // Restore the filter state saved in onSaveInstanceState
            Handler(Looper.getMainLooper()).post {
                if (savedInstanceState != null) {
                    filterBase = savedInstanceState.getInt("filterType", filterBase)
                    for (i in filterValues.indices) {
                        savedInstanceState.getFloatArray("$i")?.let { filterValues[i] = it.toList() }
                    }
                }
                changeFilterType(filterBase)
            }

            // Sends the density start value to whatever filter is selected in native code at this
            // moment, before the posted restore runs.
            rightSliderChangeCpp(seekBarProgress.toFloat())
        }

        binding.titleText.visibility = View.INVISIBLE
        binding.navigateButton.visibility = View.INVISIBLE
        binding.speedText.visibility = View.INVISIBLE
        binding.modeButton.visibility = View.INVISIBLE
        binding.playButton.visibility = View.INVISIBLE
        // The first child is checked before the second is removed, so the toggle group starts on
        // its first view type and the later children move up one place.
        binding.secondaryToggleGroup.check(binding.secondaryToggleGroup.getChildAt(0).id)
        binding.secondaryToggleGroup.removeViewAt(1)
        return binding.root
    }

    /**
     * The onActivityF guard stops a double tap from opening the map twice; the flag is cleared
     * when the back stack returns to this fragment.
     */
    fun onMapButtonTapped(view: View?) {
        if (onActivityF) return
        onActivityF = true
        onButtonTapped(view)
        onMapButtonTapped()
    }

    /**
     * The whole menu is rebuilt on every tap, so each checked state reflects the preferences
     * stored at that moment.
     */
    fun onMenuButtonTapped(view: View?) {
        if (view == null) return
        val popup = PopupMenu(ContextThemeWrapper(requireContext(), R.style.PopupMenu), view, 0)

        val menu = popup.menu
        var subMenu = menu.addSubMenu(R.string.toolbar_show)
        subMenu.add(R.string.birds_eye_view).setOnMenuItemClickListener { _ ->
            setMapView(MapMode.kBirdView)
            true
        }
        subMenu.add(R.string.reverse_view).setOnMenuItemClickListener { _ ->
            setMapView(MapMode.kReverseView)
            true
        }
        subMenu.add(R.string.free_view).setOnMenuItemClickListener { _ ->
            setMapView(MapMode.kFreeView)
            true
        }

        subMenu  = menu.addSubMenu(R.string.toolbar_gps)
        subMenu.add("GPS").setOnMenuItemClickListener { _ ->
            createGpsOverlay()
            true
        }
        // Drag map and free view both choose MapMode.kFreeView.
        subMenu.add(R.string.toolbar_drag_map).setOnMenuItemClickListener { _ ->
            setMapView(MapMode.kFreeView)
            true
        }
        subMenu.add(R.string.pin).setOnMenuItemClickListener { _ ->
            changeMapMode()
            true
        }

        subMenu  = menu.addSubMenu(R.string.display)
        addDisplayMenu(subMenu!!);

        subMenu  = menu.addSubMenu(R.string.collect)
        createCollectMenu(subMenu!!);
        // Menu items are bound by method reference; each handler returns true to mark the click as
        // handled.
        menu.add(R.string.altitude).setOnMenuItemClickListener(::onAltLabelMenuItem)
        menu.add(R.string.map_button).setOnMenuItemClickListener(::onMapMenuItem)
        menu.add(R.string.switch_view).setOnMenuItemClickListener(::onSwitchViewMenuItem)
        menu.add(R.string.sample_photo).setOnMenuItemClickListener(::onOpenFujiMenuItem)
        menu.add(R.string.sample_pano).setOnMenuItemClickListener(::onOpenFujiPanoMenuItem)
        menu.add(R.string.Settings).setOnMenuItemClickListener(::onSettingsMenuItem)
        menu.add(R.string.album).setOnMenuItemClickListener(::onAlbumMenuItem)
        menu.add(R.string.date).setOnMenuItemClickListener(::onDateMenuItem)
        menu.add(R.string.time).setOnMenuItemClickListener(::onTimeMenuItem)
        menu.add(R.string.now).setOnMenuItemClickListener(::onNowMenuItem)

        // Help reuses onActivityF; the flag is cleared when the back stack returns to this
        // fragment alone.
        menu.add(R.string.help).setOnMenuItemClickListener { _ ->
            if (onActivityF)
                return@setOnMenuItemClickListener true
            onActivityF = true
            val intent = Intent(context, HelpActivity::class.java)
            startActivity(intent)
            true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        popup.menu.setGroupDividerEnabled(true);
        }
        popup.show()
    }

    fun onNewIntent(intent: Intent?) {
        // && binds tighter than ||, so only a null intent, or a plain launcher intent (MAIN with
        // no extras), is ignored.
        if (intent == null || intent.action == Intent.ACTION_MAIN && intent.extras == null)
            return
        val fragment = requireActivity().supportFragmentManager
            .findFragmentById(R.id.fragmentContainerView)
        // One popup above this fragment is popped so that the intent's result is visible.
        if (fragment != null && fragment != this)
            requireActivity().supportFragmentManager.popBackStack()
        resumeintent = intent
    }

    override fun onPause() {
        super.onPause()
        // Set first, so any capture wait loop and resumeCameraViewDelayed see the pause before the
        // camera view goes away.
        pauseF = true
        DebugLog.logWarning("LifeCycle Fragment onPause")
        FirebaseCrashlytics.getInstance().log("on pause")
        TargetShape.hide()

        arYama?.onPause()
        onPauseCpp()

        // Remembers whether the preview was playing, so restartCamera and resumeCameraViewDelayed
        // only play it again if it was.
        cameraPreview = cameraView?.isPlaying ?: false
        if (cameraPreview) cameraView?.onPause()
        removeCamera()
        Toaster.cancel()
    }

    /**
     * Camera-only modes (field of view, AR delay and gyro, ordinals 7 to 9) fall back to
     * filterBase, because they cannot be tuned while the camera is paused.
     */
    fun onPauseCamera() {
        DebugLog.logWarning("Pause Camera")
        cameraView?.pause()
        cameraHidden = true
        if (FilterType.kOtherFilter.ordinal < filterType && filterType < FilterType.kAdjustCompass.ordinal)
            changeFilterType(filterBase)
    }

    /**
     * Clears cameraHidden and sets cameraPreview, so later restarts keep the camera playing.
     */
    fun onPlayCamera() {
        DebugLog.logWarning("Play Camera")
        cameraView?.play()
        cameraHidden = false
        cameraPreview = true
    }

    /**
     * A pending intent is handled before the camera, so a photo it opens sets cameraPhotoBmp and
     * resumeCameraView takes the photo branch rather than starting the camera.
     */
    override fun onResume() {
        DebugLog.logWarning("LifeCycle Fragment onResume")
        FirebaseCrashlytics.getInstance().log("on resume")
        super.onResume()
        pauseF = false

        var memInfo = getAvailableMemory()
        // Integer division by 1 MiB: 3,670,016 bytes is logged as 3 MB.
        var availMemMb: Long = (memInfo.availMem / 0x100000L);
        FirebaseCrashlytics.getInstance().log("Memory Check " + availMemMb + " MB  " + memInfo.lowMemory)

        if (resumeintent != null) {
            resumeIntent(resumeintent!!)
            resumeintent = null
        }
        resumeCameraView()
        arYama?.onResume()
        if (BannerAdController.isInitialized){
            BannerAdController.instance.onCookieConsentChecked()
        }
        onResumeCpp()
    }

    /**
     * Stores filterBase under "filterType" and each filter's values under its ordinal ("0" to
     * "10"), which is what onCreate and onCreateView read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("filterType", filterBase)
        for (i in 0 until filterValues.size) {
            outState.putFloatArray("$i", filterValues[i].toFloatArray())
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        DebugLog.logWarning("LifeCycle Fragment onStart")
    }

    override fun onStop() {
        super.onStop()
        // onPause has already removed the camera; a second call only sets fields that are already
        // null.
        removeCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        FirebaseCrashlytics.getInstance().log("on destroy")
        arYama?.onDestroy()
        // Balances initCpp from onCreate; it runs after ARYama's own teardown.
        terminateCpp()
        DebugLog.logWarning("LifeCycle Fragment onDestroy")
    }

    override fun onDestroyView() {
        // The help button's text is saved as locality before the binding is cleared, so
        // onViewCreated can put it back.
        locality = binding.helpButton.text.toString()
        FirebaseCrashlytics.getInstance().log("on destroy view")
        super.onDestroyView()
        binding.mainSurface.onDestroyView()
        binding.uiSurface.releaseLayer()
        // Consider not storing the binding instance in a field,
        // if not needed.
        _binding = null
    }

    /**
     * Reopens the last saved image, if any, as a photo, after pausing and removing the live camera
     * so the photo view can take its place.
     */
    fun onThumbnailButtonTapped(view: View?) {
        binding.scanButton.visibility = View.INVISIBLE
        val saveduri = imageSaver?.getSavedUri()
        if (saveduri != null) {
            cameraView?.onPause()
            removeCamera()
            openPhotoUri(saveduri)
        }
    }

    /**
     * Returns true, consuming the event, while the view is hidden. The handlers are tried in
     * order: tap detector, arYama, rotation (which never consumes), and scale.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if ((view?.visibility ?: View.INVISIBLE) != View.VISIBLE) return true
        if (event.pointerCount == 1 && event.action == MotionEvent.ACTION_DOWN) {
            touchesBeganCpp()
        }

        try {
            if (mTapDetector.detect(event)) {
                fakeTouchDown = true
                return true
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return true
        }
        if (fakeTouchDown) {
            fakeTouchDown = false
            if (event.action == MotionEvent.ACTION_MOVE) {
                event.action = MotionEvent.ACTION_DOWN
            }
        }
        // Onscreen Rotation
        if (arYama?.onTouch(view, event) == true) return true
        mRotationDetector.onTouch(event)

        if (mScaleDetector.onTouchEvent(event)) {
            return true;
        }
        return false
    }

    private fun setMapView(mode: MapMode) = setMapViewCpp(mode.ordinal)

    /**
     * Wires every control to its handler, sets the surfaces' z-order, restores the slider, places
     * views for the orientation, and finally starts native code and the pending intent.
     * onViewCreatedCpp runs only after the listeners and the layout are in place.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val density = resources.displayMetrics.density
        val yamaNaviActivity = requireActivity() as ARYamaNaviActivity
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        DebugLog.logWarning("LifeCycle Fragment onViewCreated")
        arYama?.let{ yama ->
            mTapDetector = TapDetector(yama)
            mScaleDetector = ScaleGestureDetector(requireContext(),yama)
            mRotationDetector = RotationDetector(yama)
        }
        DebugLog.logWarning("FLAVOR:star")
        binding.mainSurface.hasOverlappingRendering()
        binding.uiSurface.hasOverlappingRendering()
        binding.mainSurface.setZOrderOnTop(false)
        // The main surface is a media overlay only on O and later; the UI surface always is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            binding.mainSurface.setZOrderMediaOverlay(false)
        }else{
            binding.mainSurface.setZOrderMediaOverlay(true)
        }
        binding.uiSurface.setZOrderOnTop(false)
        binding.uiSurface.setZOrderMediaOverlay(true)
        binding.headingText.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#080808"))


        // Shared by the slider touch listener: a spring-back runnable is posted when a time-slider
        // drag ends and removed when a new drag starts.
        val sliderHandler = Handler(Looper.getMainLooper())

        var sliderCenter : Runnable? = null

        binding.upButton.setOnClickListener {
            onUpButtonClick(this, it)
        }
        binding.downButton.setOnClickListener {
            onDownButtonClick(this, it)
        }
        binding.rightButton.setOnClickListener {
            onRightButtonClick(this, it)
        }
        binding.menuButton.setOnClickListener {
            onMenuButtonClick(this, it)
        }
        binding.routeButton.setOnClickListener {
            onRouteButtonClick(this, it)
        }
        binding.lockButton.setOnClickListener {
            onLockButtonClick(this, it)
        }
        binding.leftButton.setOnClickListener {
            onLeftButtonClick(this, it)
        }
        binding.leftButton.setOnLongClickListener { view ->
            onLeftButtonLongClick(this, view)
        }
        binding.skipButton.setOnClickListener {
            onSkipButtonClick(this, it)
        }
        binding.pauseButton.setOnClickListener {
            onPauseButtonClick(this, it)
        }
        binding.recenterButton.setOnClickListener {
            onRecenterButtonClick(this, it)
        }
        binding.recenterButton.setOnLongClickListener {
            onRecenterButtonLongClick(this, it)
        }
        binding.zoomOutButton.setOnClickListener {
            onZoomOutButtonClick(this, it)
        }
        binding.connectButton.setOnClickListener {
            onConnectButtonClick(this, it)
        }
        binding.resetButton.setOnClickListener {
            onResetButtonClick(this, it)
        }
        binding.modeButton.setOnTouchListener { v, event ->
            onModeButtonTouch(this, v, event)
        }
        binding.playButton.setOnTouchListener { v, event ->
            onPlayButtonTouch(this, v, event)
        }
        binding.zoomInButton.setOnClickListener {
            onZoomInButtonClick(this, it)
        }
        binding.backButton.setOnClickListener {
            onBackButtonClick(this, it)
        }
        binding.startButton.setOnClickListener {
            onStartButtonClick(this, it)
        }
        binding.startButton.setOnLongClickListener {
            onStartButtonLongClick(this, it)
        }
        binding.confirmButton.setOnClickListener {
            onConfirmButtonClick(this, it)
        }
        binding.scanButton.setOnClickListener {
            onScanButtonClick(this, it)
        }
        binding.clearButton.setOnTouchListener { v, event ->
            onClearButtonTouch(this, v, event)
        }
        binding.clearButton.setOnClickListener {
            onClearButtonClick(this, it)
        }
        binding.clearButton.setOnLongClickListener {
            onClearButtonLongClick(this, it)
        }
        binding.shareButton.setOnClickListener {
            onShareButtonClick(this, it)
        }
        binding.stopButton.setOnClickListener {
            onStopButtonClick(this, it)
        }
        binding.saveButton.setOnClickListener {
            onSaveButtonClick(this, it)
        }
        binding.cancelButton.setOnClickListener {
            onCancelButtonClick(this, it)
        }
        binding.secondaryToggleGroup
            .addOnButtonCheckedListener { group, checkedId, isChecked ->
                onSecondaryToggleChecked(this, group, checkedId, isChecked)
            }
        binding.firstToggle.setOnTouchListener { v, event ->
            onFirstToggleTouch(this, v, event)
        }
        binding.secondToggle.setOnTouchListener { v, event ->
            onSecondToggleTouch(this, v, event)
        }
        binding.thirdToggle.setOnTouchListener { v, event ->
            onThirdToggleTouch(this, v, event)
        }
        binding.navigateButton.setOnClickListener {
            onNavigateButtonClick(this, it)
        }
        binding.exitButton.setOnClickListener {
            onMapButtonTapped(it)
        }
        // Adds a second change listener to the same slider. Both listeners see every change; the
        // time listener acts only in time-slider mode, while the zoom listener runs in all modes.
        addTimeSliderListener(this)
        binding.zoomSlider.addOnChangeListener { slider, value, fromUser ->
            onZoomSliderChange(this, sharedPref, slider, value, fromUser)
        }

        binding.titleText.setOnClickListener {
            Toast.makeText(requireContext(),"Version " + BuildConfig.VERSION_NAME,Toast.LENGTH_SHORT).show()
        }

        // a tap on the toast label hides it
        binding.disconnectButton.setOnClickListener {
            onDisconnectButtonClick(it)
        }

        dateBlink = ObjectAnimator
            .ofFloat(binding.zoomOutButton, "alpha", 1.0f, 0.5f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                duration = 1000L
            }
        timeBlink = ObjectAnimator
            .ofFloat(binding.connectButton, "alpha", 1.0f, 0.5f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                duration = 1000L
            }

        // Shows the time controls again when a time change is still active in the shared view
        // model.
        if(shareData.isTimerShown()){
            binding.resetButton.visibility =  View.VISIBLE
            binding.zoomOutButton.visibility =  View.VISIBLE
            binding.connectButton.visibility =  View.VISIBLE
            binding.modeButton.visibility =  View.VISIBLE
            binding.playButton.visibility =  View.VISIBLE
            startTimeAnime()
        }

        binding.stopButton.rotation = 45F

        // The popup is anchored to the fragment's root view.
        filterPopup = PopupMenu(requireContext(),requireView())
        filterPopup.let { pop ->
            val menu = pop.menu
            addFilterMenu(menu)

        }


        PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Places the message label directly above the left button.
        val layoutParams = binding.disconnectButton.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomToTop = R.id.leftButton
        binding.disconnectButton.layoutParams = layoutParams

        binding.zoomSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {
                slider.alpha = 1F
                vibrate(5)
                // Stops the date and time blinking while the user drags, and starts it again on
                // release only if the reset button is visible.
                stopTimeAnime()
                vibrate(5)
                sliderCenter?.let{
                    sliderHandler.removeCallbacksAndMessages(it)
                    sliderCenter = null
                }
            }
            override fun onStopTrackingTouch(slider: RangeSlider) {
                slider.alpha = 0.85F
                // Only the time slider springs back; a filter keeps the values set.
                sliderCenter = SliderCenterRunnable(sliderHandler,slider).takeIf { filterType == FilterType.kTimeSlider.ordinal }
                sliderCenter?.let{
                    sliderHandler.post(it)
                }
                if(_binding?.resetButton?.visibility == View.VISIBLE){
                    startTimeAnime()
                }
            }
        })
        // Only on a fresh start, because after recreation the posted block in onCreateView
        // restores the slider.
        restoreFilterSlider(savedInstanceState)

        layoutChange(requireActivity().resources.configuration.orientation)


        binding.helpButton.setText(locality)

        arYama?.onViewCreated()

        onViewCreatedCpp()
        yamaNaviActivity.setPreference()
        yamaNaviActivity.updateInfo()

        // The flag is static, so the divider appears only for the first view created in the
        // process.
        if(!Companion.isCreated){
            _binding?.divider?.visibility = View.VISIBLE
            Companion.isCreated = true
        }
        // The constructor's intent is handled through the same path as later intents, then cleared
        // so it runs only once.
        onNewIntent(yamaIntent)
        yamaIntent = null
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        DebugLog.logWarning("LifeCycle Fragment onViewStateRestored " + savedInstanceState)
    }

    /**
     * Tries document picking first, then the gallery picker, then any content getter, taking the
     * first that some app handles. pauseF is set so the camera is not recreated while another app
     * is in front.
     */
    fun openAlbum(){
        (requireActivity() as ARYamaNaviActivity).checkMediaLocationPermission()
        if(onActivityF)return
        onActivityF = true
        openAlbumCpp()
        (requireActivity().application as ApplicationMain).markExpectingReturn()
        pauseF = true
        val packageManager = requireActivity().packageManager
        var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.setType("image/*")
        var mCheckFile: ComponentName? = intent.resolveActivity(packageManager)
        if (mCheckFile != null) {
            imagePicker.launch(intent)
        } else {
            intent = Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            mCheckFile = intent.resolveActivity(packageManager)
            if (mCheckFile != null) {
                imagePicker.launch(intent)
            } else {
                intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.setType("image/*")
                imagePicker.launch(intent)
            }
        }
    }
    /**
     * Always removes the old camera first, and builds a new one only when not paused. The memory
     * is logged before and after creating the GL view.
     */
    fun restartCamera(){
        removeCamera()

        if(pauseF){
            return
        }

        try {
            _binding?.let{
                var availableMemory = getAvailableMemory()
                FirebaseCrashlytics.getInstance().log("Memory Check "+availableMemory.availMem / 0x100000L+" MB  "+availableMemory.lowMemory)
                cameraView = GLCameraSurfaceView(requireContext())
                availableMemory = getAvailableMemory()
                FirebaseCrashlytics.getInstance().log("Memory Check "+availableMemory.availMem / 0x100000L+" MB  "+availableMemory.lowMemory)
                it.bottomLayout.addView(cameraView,0)
                it.mainSurface.cameraView = cameraView
                setFov()

                if(cameraPreview){
                    cameraView?.play()
                }
            }

            // A camera that was hidden before is paused again at once, and the fader is lifted.
            if(cameraHidden){
                onPauseCamera()
                hideFader()
            }

        }catch (e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    /**
     * Three cases: a photo is open (rebuild its view if missing), no camera exists (report and
     * warn), or a camera with permission and no view (restart it on the next main-looper turn).
     */
    fun resumeCameraView(){
        val cameraInfo = GLCameraSurfaceView.listCameraIds(context)

        if(cameraPhotoBmp != null){
            if(cameraView == null){
                resumePhotoView()
            }
            setInitLocationCpp()
        }else if(cameraInfo.size==0){
            // The analytics event goes out only the first time, and the dialog only for the first
            // three calls (counts 0, 1, 2).
            if(countNoCamera == 0){
                val bundle = Bundle()
                bundle.putString("Model", Build.MODEL)
                FirebaseAnalytics.getInstance(requireContext()).logEvent("Error_NoCamera",bundle)
            }
            if(countNoCamera++ < 3){
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.ARYamaAlertDialog)
                builder.setTitle(R.string.no_camera_title)
                builder.setMessage(R.string.no_camera_message)
                builder.setPositiveButton(android.R.string.ok) { _, _ -> }
                builder.create().show()
            }
        }else if(cameraView == null
            && (requireActivity() as ARYamaNaviActivity).checkCameraPermission()){
            val h = Handler(Looper.getMainLooper())
            h.post { restartCamera() }
        }
    }
    /**
     * Returns the checked button's child index. A missing group gives 0; with nothing checked,
     * findViewById(View.NO_ID) gives null and indexOfChild returns −1.
     */
    fun selectedSegmentIndex(name:String):Int{
        val packageName: String = requireActivity().getPackageName()
        val id: Int = resources.getIdentifier(name, "id", packageName)

        val group = view?.findViewById<MaterialButtonToggleGroup>(id)

        return group?.run {indexOfChild(group.findViewById(checkedButtonId))}?:0
    }

    fun setCenter(centerX:Float,centerY:Float) {
        this.centerX = centerX
        this.centerY = centerY
    }

    /**
     * Always stores the value, but moves the slider only when that filter is active; otherwise the
     * value shows up the next time the filter is chosen.
     */
    fun setFilterSliderValue(type: FilterType,value:Float){
        filterValues[type.ordinal] = listOf(value)
        DebugLog.logWarning("filter[setSliderValue]:"+filterType+" "+type.ordinal+" "+value)
        if(filterType == type.ordinal){
            Handler(Looper.getMainLooper()).post { _binding?.zoomSlider?.values = listOf(value) }
        }
    }

    /**
     * 0 redraws the main surface and 1 the UI surface; any other id is ignored.
     */
    fun setNeedsDisplay(id:Int){
        when(id){
            0 -> {
                binding.mainSurface.requestRender()
            }
            1 ->{
                binding.uiSurface.requestRender()
            }
        }
    }

    /**
     * Same effect as adjustCompass with the base compass mode, called without a menu.
     */
    fun setNoCompassMode(){
        filterType = FilterType.kAdjustCompass.ordinal
        _binding?.navigateButton?.text = resources.getString(R.string.adjust_compass)
        changeFilterTypeCpp(FilterType.kAdjustCompass.ordinal)
        _binding?.zoomSlider?.visibility = View.INVISIBLE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            _binding?.saveButton?.backgroundTintList = null
            _binding?.cancelButton?.backgroundTintList = null
        }
    }

    fun setScale(zoom: Float) {
        this.zoom = zoom
    }

    /**
     * Changes constraints in code rather than through per-orientation layouts. In landscape the
     * time slider and bottom buttons sit beside the controls and margins widen; in portrait they
     * stack under them again. Any other orientation only logs.
     */
    fun layoutChange(orientation: Int) {
        DebugLog.logWarning("LifeCycle Fragment layoutChange")
        val metrics = resources.displayMetrics
        val dp = metrics.density
        val transparencyPlusButtons = requireView().findViewById<View>(R.id.transparencyPlusButton)
        val transparencyMinusButtons = requireView().findViewById<View>(R.id.transparencyMinusButton)
        val seekBarPlusMinus = requireView().findViewById<View>(R.id.seekBarPlusMinus)
        val timeSlider = requireView().findViewById<View>(R.id.timeSlider)
        val bottomLabels = requireView().findViewById<View>(R.id.bottomLabels)
        val bottomButtons = requireView().findViewById<View>(R.id.bottomButtons)
        val explainConstraint = requireView().findViewById<View>(R.id.explainConstraint)
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                DebugLog.logWarning("orientation landscape $orientation")
                // 3 buttons
                run {
                    val param = transparencyPlusButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 24).toInt()
                    transparencyPlusButtons.layoutParams = param
                }
                run {
                    val param = transparencyMinusButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 24).toInt()
                    transparencyMinusButtons.layoutParams = param
                }
                run {
                    val param = seekBarPlusMinus!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 64).toInt()
                    seekBarPlusMinus.layoutParams = param
                }
                // timeSlider
                run {
                    val param = timeSlider!!.layoutParams as ConstraintLayout.LayoutParams
                    param.startToEnd = R.id.resetButton
                    param.startToStart = ConstraintLayout.LayoutParams.UNSET
                    param.marginStart = (8 * dp).toInt()
                    param.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                    param.bottomMargin = (0 * dp).toInt()
                    param.bottomToBottom = R.id.resetButton
                    timeSlider.setLayoutParams(param)
                }

                // bottomLabels
                run {
                    val param = bottomLabels!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginStart = (8 * dp).toInt()
                    bottomLabels.layoutParams = param
                }

                // explainConstraint
                run {
                    val param = explainConstraint!!.layoutParams as ConstraintLayout.LayoutParams
                    param.bottomToTop = R.id.zoomSlider
                    explainConstraint.layoutParams = param
                }

                // bottomButtons
                run {
                    val param = bottomButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.topToTop = R.id.mainSurface
                    param.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                    param.bottomToBottom = R.id.mainSurface
                    bottomButtons.layoutParams = param
                }
                // The rotation decides which side the bottom buttons go to, so they stay on the
                // same physical side of the device.
                val rotation: Int =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        requireActivity().display?.rotation ?: 0
                    } else {
                        requireActivity().windowManager.defaultDisplay.rotation
                    }
                // align bottomButtons to the end or to the start depending on the display rotation
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    run {
                        val param = bottomButtons.layoutParams as ConstraintLayout.LayoutParams
                        param.startToStart = ConstraintLayout.LayoutParams.UNSET
                        param.endToEnd = R.id.mainSurface
                        bottomButtons.layoutParams = param
                    }
                } else {
                    run {
                        val param = bottomButtons.layoutParams as ConstraintLayout.LayoutParams
                        param.startToStart = R.id.mainSurface
                        param.endToEnd = ConstraintLayout.LayoutParams.UNSET
                        bottomButtons.layoutParams = param
                    }
                }
                // rangeSlider
                binding.zoomSlider.layoutParams =
                    (binding.zoomSlider.layoutParams as ConstraintLayout.LayoutParams).apply {
                        marginStart = (48 * dp).toInt()
                        marginEnd = (48 * dp).toInt()
                    }
                // The margin is the larger of the left and right system insets plus 8 dp: on a
                // 2.75-density screen with a 132 px right inset it is 132 + 22 = 154 px on both
                // sides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = requireActivity().windowManager.getCurrentWindowMetrics()
                    // Gets all excluding insets
                    val windowInsets = metrics.windowInsets
                    val insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                                or WindowInsets.Type.displayCutout()
                    )

                    var insetsWidth = Math.max(insets.right, insets.left)
                    insetsWidth += (8 * dp).toInt()

                    binding.compassButton.layoutParams =
                        (binding.compassButton.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginStart = insetsWidth
                        }
                    binding.menuButton.layoutParams =
                        (binding.menuButton.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginEnd = insetsWidth
                        }
                }

                binding.dateLabel.layoutParams =
                    (binding.dateLabel.layoutParams as ConstraintLayout.LayoutParams).apply {
                        topMargin = 0
                    }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                DebugLog.logWarning("orientation portrait")
                // 3 buttons
                run {
                    val param = transparencyPlusButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 8).toInt()
                    transparencyPlusButtons.layoutParams = param
                }
                run {
                    val param = transparencyMinusButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 8).toInt()
                    transparencyMinusButtons.layoutParams = param
                }
                run {
                    val param = seekBarPlusMinus!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginEnd = (dp * 0).toInt()
                    seekBarPlusMinus.layoutParams = param
                }
                // timeSlider
                run {
                    val param = timeSlider!!.layoutParams as ConstraintLayout.LayoutParams
                    param.startToEnd = ConstraintLayout.LayoutParams.UNSET
                    param.startToStart = R.id.resetButton
                    param.marginStart = (0 * dp).toInt()
                    param.bottomToTop = R.id.modeToggleGroup
                    param.bottomMargin = (0 * dp).toInt()
                    param.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    timeSlider.setLayoutParams(param)
                }

                // bottomLabel
                run {
                    val param = bottomLabels!!.layoutParams as ConstraintLayout.LayoutParams
                    param.marginStart = (0 * dp).toInt()
                    bottomLabels.layoutParams = param
                }

                // explainConstraint
                run {
                    val param = explainConstraint!!.layoutParams as ConstraintLayout.LayoutParams
                    param.bottomToTop = R.id.modeToggleGroup
                    explainConstraint.layoutParams = param
                }

                // bottomButtons
                run {
                    val param = bottomButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.topToTop = ConstraintLayout.LayoutParams.UNSET
                    param.bottomToTop = R.id.zoomSlider
                    param.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    param.startToStart = R.id.mainSurface
                    param.endToEnd = R.id.mainSurface
                    bottomButtons.layoutParams = param
                }

                // rangeSlider
                binding.run {
                    zoomSlider.layoutParams =
                        (zoomSlider.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginStart = 0
                            marginEnd = 0
                        }
                    compassButton.layoutParams =
                        (compassButton.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginStart = (8 * dp).toInt()
                        }
                    menuButton.layoutParams =
                        (menuButton.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginEnd = (8 * dp).toInt()
                        }
                    dateLabel.layoutParams =
                        (dateLabel.layoutParams as ConstraintLayout.LayoutParams).apply {
                            topMargin = (24 * dp).toInt()
                        }
                }
            }
            else -> {
                DebugLog.logWarning("orientation else")
            }
        }
    }

    override fun onAttach(context:Context) {
        super.onAttach(context)
        DebugLog.logWarning("LifeCycle Fragment onAttach")
    }

    /**
     * Reacts only when this fragment is alone. Layout is redone, native code is recreated with the
     * new screen size, and the photo orientation is turned to match the new rotation.
     */
    override fun onConfigurationChanged(newConfiguration: Configuration) {
        super.onConfigurationChanged(newConfiguration)
        DebugLog.logWarning("LifeCycle Fragment onConfigurationChanged")
        // 今のfragmentのみが表示されていたら
        if(parentFragmentManager.fragments[0] == this &&
            parentFragmentManager.fragments.size == 1 ) {
            layoutChange(newConfiguration.orientation)

            presetScreen()

            // rotate the photo around Z by the screen rotation, then apply qx
            if(cameraPhotoBmp != null && !is360PhotoModeCpp()) {
                var convertQuat = Quaternion().rotate(
                    -angleToRadian(
                        getScreenRotation()
                    ), Vector3(0f, 0f, 1f)
                )
                convertQuat = convertQuat * qx
                setPhotoQuatCpp(convertQuat.w,
                    convertQuat.x, convertQuat.y, convertQuat.z)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.logWarning("LifeCycle Fragment onCreate")
        super.onCreate(savedInstanceState)
        FirebaseCrashlytics.getInstance().log("on create")

        // Creates the Toaster with this context; the other methods then use its static show and
        // cancel.
        Toaster(requireContext())

        savedInstanceState?.run {
            // A missing key falls back to the density filter, and filterBase follows it, so the
            // restored mode is always a real filter.
            filterType = getInt(
                "filterType",
                FilterType.kDensityFilter.ordinal
            )
            filterBase = filterType

            for (i in filterValues.indices) {
                getFloatArray(i.toString())?.run {
                    filterValues[i] = this.asList()
                }
            }
        }

        // ARYama must exist before initCpp and before onViewCreated, which builds the gesture
        // detectors from it.
        arYama = ARYama(this)

        initCpp()

        // Asks for a rating after 10 days of use and 10 launches, with a 2-day reminder and a
        // "later" button.
        AppRate.with(requireContext())
            .setInstallDays(10)
            .setLaunchTimes(10)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .setOnClickButtonListener { which -> onRateButtonClicked(which) }
            .monitor()

        AppRate.showRateDialogIfMeetsConditions(requireActivity());

        createImagePicker()
        shareSheetActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onShareSheetResult(result)
        }

        // Lets onBackStackChanged restore state when every popup added through changeFragment has
        // been popped.
        parentFragmentManager.addOnBackStackChangedListener({ onBackStackChanged() })
    }

    private fun onRateButtonClicked(which: Int) {
        DebugLog.logWarning("rate button:$which")
    }
    /**
     * Hides the label when its fade-out ends, removes the message that was shown, and starts the
     * next one; with an empty queue it only hides.
     */
    private class ToastFadeOutListener(private val button: Button, private val fragment: ARYamaNaviFragment) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

        override fun onAnimationEnd(animator: Animator) {
            button.visibility = View.INVISIBLE
            if (fragment.toastTexts.isEmpty()){
                return
            }
            fragment.toastTexts.removeFirst()
            fragment.setToastSub()
        }
    }

    /**
     * Makes the label visible from alpha 0 when the fade-in starts.
     */
    private class ToastFadeInListener(private val button: Button) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            button.visibility = View.VISIBLE
            button.alpha = 0.0f
        }
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

    }

    /**
     * Shows the head message with a fade-in whose length matches the remaining alpha: from 0 it
     * takes 500 ms, from 0.6 it takes 200 ms. Four seconds after this call, a 500 ms fade-out
     * starts, and its listener moves the queue on.
     */
    internal fun setToastSub(){

        val text = (toastTexts.firstOrNull() ?: return)

        val handler = Handler(Looper.getMainLooper())
        // Without a view nothing is scheduled, and the message stays at the head of the queue.
        val button = _binding?.disconnectButton ?: return
        handler.post {
            run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    button.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_STRICT)
                    button.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE)
                }
                    button.text = text
                    val alpha = button.alpha
                    val animator =
                        ObjectAnimator.ofFloat(button, "alpha", alpha, 1.0f)
                    animator.duration = (abs(1.0f - alpha) * 500.0).toLong()
                    animator.addListener(ToastFadeInListener(button))
                    animator.start()

            }
        }
        handler.postDelayed({
            run {
                val animator =
                    ObjectAnimator.ofFloat(button, "alpha", 1.0f, 0.0f)
                animator.duration = 500
                animator.addListener(ToastFadeOutListener(button, this))
                animator.start()
            }
        }, 4000)

    }

    /**
     * Counts down on every call. When an ad is held, it shows it, drops it and draws a new wait
     * from "ad_type", for example 0 to 2 when "ad_type" is 3, or 0 when it is 0.
     */
    private fun showInterstitialAd() {
        adwait--
        mInterstitialAd?.run {
            mInterstitialAd?.show(requireActivity())
            mInterstitialAd = null
            // Next wait count comes from remote config, randomised below its absolute value
            adwait =
                RemoteConfig.getLong(
                    "ad_type")
                    .toInt()
            if (adwait !=0) {
                    adwait = (0..abs(adwait)-1).random()
            }

        }

    }

    /**
     * Posted to the main looper because native callbacks and the repeat handlers may call it from
     * other threads.
     */
    internal fun startTimeAnime(){
        Handler(Looper.getMainLooper()).post {

            dateBlink.start()
            timeBlink.start()

        }
    }


    /**
     * Also sets both buttons fully opaque again, because cancelling leaves them at whatever alpha
     * the blink had reached.
     */
    private fun stopTimeAnime() {
        Handler(Looper.getMainLooper()).post {
            dateBlink.cancel()
            timeBlink.cancel()
            _binding?.zoomOutButton?.alpha = 1.0f
            _binding?.connectButton?.alpha = 1.0f
        }
    }




    /**
     * The false option is passed to shotCapture.
     */
    fun cameraShot(){
        DebugLog.logWarning("SHOT START")
        vibrate(5)
        cameraShotSub(false)
    }

    /**
     * The true option is passed to shotCapture.
     */
    fun cameraStill(){
        DebugLog.logWarning("STILL START")
        vibrate(5)
        cameraShotSub(true)
    }

    /**
     * A 2r square view is placed so its centre lands on (x, y): x = 200, y = 300, r = 40 gives
     * 80×80 at (160, 260). The radius is truncated before doubling, so r = 40.7 still gives 80.
     * The view removes itself when its animation ends.
     */
    fun drawCircle(x: Float, y: Float, radius: Float, alpha: Float) {
        val circle = CircleProgressView2(requireContext())
        circle.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        circle.layoutParams.width = radius.toInt() * 2
        circle.layoutParams.height = radius.toInt() * 2
        circle.x = x - radius
        circle.y = y - radius
        circle.radius = radius
        circle.alpha = alpha
        circle.animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                _binding?.bottomLayout?.removeView(circle)
            }

        })
        binding.bottomLayout.addView(circle)
        circle.startAnimating()

    }

    /**
     * Refuses while a shot is saving. Otherwise it covers the screen, drops the photo, starts the
     * camera again, tells native code and counts down toward the next ad.
     */
    private fun onCloseButtonTapped(view: View) {
        if (onShot) {
            Toaster.show("Now Saving...")
            return
        }
        showFader()
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        restartCamera()
        onButtonTapped(view)
        showInterstitialAd()
    }

    private fun logInt(int: Int) {
        DebugLog.logDebug(int.toString())
    }

    /**
     * Commits the saved image after the chooser closes, whatever its result, and ends the shot.
     */
    private fun onShareSheetResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            DebugLog.logWarning("sharesheet: $intent ${intent?.getPackage()}")
        }
        DebugLog.logWarning("sharesheet result:${result.resultCode}")
        DebugLog.logWarning("imageSaver flush")
        imageSaver?.commit()
        shotFinish()
        DebugLog.logWarning("show open ad share sheet")
    }

    /**
     * Acts only when the back stack has returned to this fragment alone: it clears onActivityF,
     * reports a closed settings popup once, and hides the navigation bar again.
     */
    private fun onBackStackChanged() {
        DebugLog.logWarning("return?  " + parentFragmentManager.fragments.size)
        if (parentFragmentManager.fragments[0] == this && parentFragmentManager.fragments.size == 1) {
            DebugLog.logInfo("===PopFragment:$tag===")
            FirebaseCrashlytics.getInstance().log("ChangeFragment:$tag")
            onActivityF = false
            val activity = requireActivity() as ARYamaNaviActivity
            if (settingsF) {
                activity.setNotificationCpp("SettingsViewCloseNotification")
                settingsF = false
            }
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    /**
     * Restores the slider only on a fresh start, and only when every stored value lies in the
     * slider's range; otherwise it logs the values and leaves the slider as it is.
     */
    private fun restoreFilterSlider(savedInstanceState: Bundle?) {
        val slider = _binding?.zoomSlider
        if (savedInstanceState == null && slider != null) {
            // Only restore the saved values when all of them lie inside the slider's range
            for (value in filterValues[filterType]) {
                if (!(slider.valueFrom <= value && value <= slider.valueTo)) {
                    DebugLog.logWarning("filterValue[$filterType]:${filterValues[filterType]}")
                    return
                }
            }
            slider.values = filterValues[filterType]
        }
    }

    /**
     * Opens a 24-hour picker at the displayed time, (sec1970 + offset1970) × 1000 ms. Its neutral
     * button goes back to the current time and hides the time controls.
     */
    private fun onTimeButtonTapped(view: View?) {
        if (onActivityF) return
        onActivityF = true
        callActivity {
            Handler(Looper.getMainLooper()).post {
                val fragment = this
                val cal: Calendar = Calendar.getInstance()
                // Builds the calendar from the scene time, so the picker starts at the time on
                // screen, not the clock.
                cal.timeInMillis = (fragment.arYama!!.sec1970 + fragment.arYama!!.offset1970).times(1000).toLong()
                val hour: Int = cal[Calendar.HOUR_OF_DAY]
                val min: Int = cal[Calendar.MINUTE]
                TimePickerDialog(fragment.requireContext(), TimeSetListener(cal, fragment), hour, min, true).apply {
                    setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_reset)) { _, _ ->
                        fragment.arYama?.resetTime()
                        _binding?.zoomSlider?.values = listOf(50.0f)
                        _binding?.resetButton?.visibility = View.INVISIBLE
                        _binding?.zoomOutButton?.visibility = View.INVISIBLE
                        _binding?.connectButton?.visibility = View.INVISIBLE
                        _binding?.modeButton?.visibility = View.INVISIBLE
                        _binding?.playButton?.visibility = View.INVISIBLE
                        fragment.shareData.setTimeChanged(false)
                        fragment.stopTimeAnime()
                    }
                    setOnDismissListener {
                        onTimeDialogDismiss(fragment, it)
                    }
                    show()
                }
            }
        }
    }


    /**
     * Same as the time picker but for the date. Calendar.MONTH is 0-based, as DatePickerDialog
     * expects.
     */
    private fun onDateButtonTapped(view: View?) {
        if (onActivityF) return
        onActivityF = true
        callActivity {
            Handler(Looper.getMainLooper()).post {
                val fragment = this
                val cal: Calendar = Calendar.getInstance()
                cal.timeInMillis = (fragment.arYama!!.sec1970 + fragment.arYama!!.offset1970).times(1000).toLong()
                val year: Int = cal[Calendar.YEAR]
                val month: Int = cal[Calendar.MONTH]
                val day: Int = cal[Calendar.DAY_OF_MONTH]
                DatePickerDialog(fragment.requireContext(), DateSetListener(cal, fragment), year, month, day).apply {
                    setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_reset)) { _, _ ->
                        fragment.arYama?.resetTime()
                        _binding?.zoomSlider?.values = listOf(50.0f)
                        _binding?.resetButton?.visibility = View.INVISIBLE
                        _binding?.zoomOutButton?.visibility = View.INVISIBLE
                        _binding?.connectButton?.visibility = View.INVISIBLE
                        _binding?.modeButton?.visibility = View.INVISIBLE
                        _binding?.playButton?.visibility = View.INVISIBLE
                        fragment.shareData.setTimeChanged(false)
                        fragment.stopTimeAnime()
                        fragment.onActivityF = false
                    }
                    setOnDismissListener {
                        fragment.onActivityF = false
                    }
                    show()
                }
            }
        }
    }

    /**
     * Builds a new popup on each tap and stores it, so changeFilterType reads titles from the menu
     * built last.
     */
    private fun onFilterButtonTapped(view: View) {
        filterPopup = PopupMenu(ContextThemeWrapper(requireContext(), R.style.CorrOverlayPopupMenu), view, 0)
        val menu = filterPopup.menu
        addFilterMenu(menu)
        filterPopup.show()
    }

    /**
     * Uses the Google Play services map when those services are available, and the alternative map
     * fragment otherwise.
     */
    fun onMapButtonLaunch(fragment: ARYamaNaviFragment) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(fragment.requireContext()) == ConnectionResult.SUCCESS) {
            fragment.changeFragment(MapFragment(), "MAP")
        } else {
            fragment.changeFragment(MapoFragment(), "MAPO")
        }
    }

    private fun onAltLabelMenuItem(it: MenuItem): Boolean {
        onAltLabelTapped()
        return true
    }

    private fun onMapMenuItem(it: MenuItem): Boolean {
        onMapButtonTapped()
        return true
    }

    private fun onSwitchViewMenuItem(it: MenuItem): Boolean {
        ARYama.switchView()
        return true
    }

    /**
     * Opens a fixed sample link by starting this activity with SINGLE_TOP, so a running instance
     * at the top receives it as a new intent, which resumeIntent handles through its image
     * parameter.
     */
    private fun onOpenFujiMenuItem(it: MenuItem): Boolean {
        val context = requireActivity()
        val intent = Intent(requireContext(), ARYamaNaviActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.data = Uri.parse("https://app.example/yama.html?image=https://app.example/images/Fuji_l.jpg")
        context.startActivity(intent)
        return true
    }

    private fun onSettingsMenuItem(it: MenuItem): Boolean {
        if (!onActivityF) {
            changeFragment(SettingsPopupFragment(), "SETTING")
            settingsF = true
        }
        return true
    }

    private fun onOpenFujiPanoMenuItem(it: MenuItem): Boolean {
        val context = requireActivity()
        val intent = Intent(requireContext(), ARYamaNaviActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.data = Uri.parse("https://app.example/yama.html?image=https://app.example/images/FujiKawaguchiko360.jpg,-4.3,-0.5")
        context.startActivity(intent)
        return true
    }

    private fun onAlbumMenuItem(it: MenuItem): Boolean {
        // Opens the album only when read permission is already granted.
        if ((requireActivity() as ARYamaNaviActivity).checkReadMediaPermission()) openAlbum()
        return true
    }

    private fun onDateMenuItem(it: MenuItem): Boolean {
        onDateButtonTapped(null)
        return true
    }

    private fun onTimeMenuItem(it: MenuItem): Boolean {
        onTimeButtonTapped(null)
        return true
    }

    private fun onNowMenuItem(it: MenuItem): Boolean {
        onNowButtonTapped(null)
        return true
    }


    /**
     * The slider is reset to 50 before the buttons are hidden, because the slider's change
     * listener shows them again.
     */
    private fun onNowButtonTapped(view: View?) {
        if (onActivityF) return
        arYama?.resetTime()
        binding.zoomSlider.values = listOf(50.0f)
        binding.resetButton.visibility = View.INVISIBLE
        binding.zoomOutButton.visibility = View.INVISIBLE
        binding.connectButton.visibility = View.INVISIBLE
        binding.modeButton.visibility = View.INVISIBLE
        binding.playButton.visibility = View.INVISIBLE
        shareData.setTimeChanged(false)
        stopTimeAnime()
        vibrate(5)
    }

    private fun onDetailLabelTapped(view: View) {
        onButtonTapped(view)
    }

    private fun onSearchButtonTapped(view: View?) {
        if (onActivityF) return
        changeFragment(ExListFragment(), "LIST")
    }

    private fun onShotButtonTapped(view: View) {
        if ((requireActivity() as ARYamaNaviActivity).checkWriteStoragePermission()) onButtonTapped(view)
    }


    private fun onShotButtonLongTapped(view: View): Boolean {
        return if ((requireActivity() as ARYamaNaviActivity).checkWriteStoragePermission()) onButtonLongTapped(view)
        else false
    }

    /**
     * Turns the photo 90° counter-clockwise and builds a new GL view for it; there must be a
     * photo, or the !! throws.
     */
    private fun onRotateButtonTapped(view: View) {
        removeCamera()
        val matrix = Matrix()
        matrix.postRotate(-90F)
        cameraPhotoBmp = Bitmap.createBitmap(cameraPhotoBmp!!, 0, 0, cameraPhotoBmp!!.width, cameraPhotoBmp!!.height, matrix, true)
        DebugLog.logWarning("frameLayoutChilds:" + binding.bottomLayout.childCount)
        cameraView = GLCameraSurfaceView(requireContext(), cameraPhotoBmp!!, screenRotation, cameraPhotoFov)
        binding.bottomLayout.addView(cameraView, 0)
        DebugLog.logWarning("frameLayoutChilds:" + binding.bottomLayout.childCount)
        binding.mainSurface.cameraView = cameraView
    }

    private fun onTimeDialogDismiss(
        this2: ARYamaNaviFragment,
        dialog1: DialogInterface?
    ) {
        this2.onActivityF = false
    }

    private fun onUpButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onDownButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onRightButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onRotateButtonTapped(view1)
    }

    private fun onMenuButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onMenuButtonTapped(view1)
    }

    private fun onRouteButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onSearchButtonTapped(view1)
    }

    private fun onLockButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onLeftButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onLeftButtonLongClick(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onSkipButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onPauseButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onRecenterButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onDetailLabelTapped(view1)
    }

    private fun onRecenterButtonLongClick(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onZoomOutButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onDateButtonTapped(view1)
    }

    private fun onConnectButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onTimeButtonTapped(view1)
    }

    private fun onResetButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onNowButtonTapped(view1)
    }

    /**
     * A quick tap gives one day back: DOWN posts the repeat runnable (first run, one day back),
     * and UP with repeatCount ≤ 1 sends one native tap. If UP arrives before the first run (count
     * 0), it also vibrates. Moving off the button cancels without a tap. Returns false so the
     * button's own handling still runs.
     */
    private fun onModeButtonTouch(this2: ARYamaNaviFragment, v: View, motionEvent: MotionEvent?): Boolean {
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                this2.repeatCount = 0
                if (this2.mRevHandler == null) {
                    this2.mRevHandler = Handler()
                    this2.mRevHandler!!.post(this2.mRevAction)
                }
                this2.stopTimeAnime()
            }
            MotionEvent.ACTION_UP -> {
                this2.mRevHandler?.let {
                    this2.mRevHandler?.removeCallbacks(this2.mRevAction)
                    this2.mRevHandler = null
                    if (this2.repeatCount <= 1) {
                        if (this2.repeatCount == 0) {
                            this2.vibrate(5)
                        }
                        this2.revButtonTappedCpp()
                    }
                    this2.revButtonCanceledCpp()
                    this2.startTimeAnime()
                    this2.arYama?.setTimeDelta(0.0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val rc = Rect(v.left, v.top, v.right, v.bottom)
                // rc is in parent coordinates, while the event is relative to the view, so the
                // view's left and top are added before the test.
                if (!rc.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())) {
                    this2.mRevHandler?.let {
                        this2.mRevHandler?.removeCallbacks(this2.mRevAction)
                        this2.mRevHandler = null
                        this2.revButtonCanceledCpp()
                        this2.startTimeAnime()
                        this2.arYama?.setTimeDelta(0.0)
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirrors onModeButtonTouch for the forward button and its handler, action and native calls.
     */
    private fun onPlayButtonTouch(this2: ARYamaNaviFragment, v: View, motionEvent: MotionEvent?): Boolean {
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                this2.repeatCount = 0
                if (this2.mFwdHandler == null) {
                    this2.mFwdHandler = Handler()
                    this2.mFwdHandler!!.post(this2.mFwdAction)
                }
                this2.stopTimeAnime()
            }
            MotionEvent.ACTION_UP -> {
                this2.mFwdHandler?.let {
                    this2.mFwdHandler?.removeCallbacks(this2.mFwdAction)
                    this2.mFwdHandler = null
                    if (this2.repeatCount <= 1) {
                        if (this2.repeatCount == 0) {
                            this2.vibrate(5)
                        }
                        this2.fwdButtonTappedCpp()
                    }
                    this2.fwdButtonCanceledCpp()
                    this2.startTimeAnime()
                    this2.arYama?.setTimeDelta(0.0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val rc = Rect(v.left, v.top, v.right, v.bottom)
                if (!rc.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())) {
                    this2.mFwdHandler?.let {
                        this2.mFwdHandler?.removeCallbacks(this2.mFwdAction)
                        this2.mFwdHandler = null
                        this2.fwdButtonCanceledCpp()
                        this2.startTimeAnime()
                        this2.arYama?.setTimeDelta(0.0)
                    }
                }
            }

        }
        return false;
    }

    private fun onZoomInButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onAltLabelTapped()
    }

    private fun onDisconnectButtonClick(view1: View) {
        view1.visibility = View.INVISIBLE
    }

    private fun onBackButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onStartButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onStartButtonLongClick(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onConfirmButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onScanButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onThumbnailButtonTapped(view1)
    }


    /**
     * Starts the progress sweep on press and stops it on release or cancel. Returns false so the
     * click and long-click listeners still fire.
     */
    private fun onClearButtonTouch(this2: ARYamaNaviFragment, v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                this2._binding?.progressView?.startSweep()
            }
            MotionEvent.ACTION_UP -> {
                this2._binding?.progressView?.stopSweep()
            }
            MotionEvent.ACTION_CANCEL -> {
                this2._binding?.progressView?.stopSweep()
            }
        }
        return false
    }

    private fun onClearButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onShotButtonTapped(view1)
    }

    private fun onClearButtonLongClick(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onShotButtonLongTapped(view1);
    }

    private fun onShareButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onActivityButtonTapped(view1)
    }

    private fun onStopButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onCloseButtonTapped(view1)
    }

    /**
     * Save and cancel both end a calibration mode by returning to the last real filter, after
     * native code has handled the button.
     */
    private fun onSaveButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
        this2.changeFilterType(this2.filterBase)
    }

    private fun onCancelButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
        this2.changeFilterType(this2.filterBase)
    }

    /**
     * Maps the three view buttons to view types 0, 1 and 2; unchecking a button sends nothing.
     */
    private fun onSecondaryToggleChecked(
        this2: ARYamaNaviFragment,
        group: MaterialButtonToggleGroup,
        checkedId: Int,
        isChecked: Boolean
    ) {
        if (isChecked) {
            if (checkedId == R.id.panoButton) {
                this2.changeViewTypeSegmentCpp(0)
            }
            if (checkedId == R.id.crossButton) {
                this2.changeViewTypeSegmentCpp(1)
            }
            if (checkedId == R.id.arButton) {
                this2.changeViewTypeSegmentCpp(2)
            }
        }
    }

    /**
     * Returns true and so consumes the touch: the button does not toggle itself, and native code
     * alone decides the scale segment.
     */
    private fun onFirstToggleTouch(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        this2.changeScaleSegmentCpp(0)
        return true
    }

    private fun onSecondToggleTouch(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        this2.changeScaleSegmentCpp(1)
        return true
    }

    private fun onThirdToggleTouch(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        this2.changeScaleSegmentCpp(2)
        return true
    }

    private fun onNavigateButtonClick(this2: ARYamaNaviFragment, view1: View) {
        this2.onFilterButtonTapped(view1)
    }

    /**
     * Two thumbs: the active thumb picks the left or right native value. One thumb: the right
     * value is sent, and in AR-delay or field-of-view mode it is also saved to its preference.
     * Then the slider's values become the stored values of the current mode.
     */
    private fun onZoomSliderChange(
        this2: ARYamaNaviFragment,
        sharedPref: SharedPreferences,
        slider: RangeSlider,
        value: Float,
        fromUser: Boolean
    ) {
        DebugLog.logWarning("${value} ${fromUser} ${slider.activeThumbIndex}")
        if (slider.values.size > 1) {
            if (slider.activeThumbIndex == 0) {
                this2.leftSliderChangeCpp(value)
            } else {
                this2.rightSliderChangeCpp(value)
            }
        } else {
            this2.rightSliderChangeCpp(value)
            val editor = sharedPref.edit()
            if (this2.filterType == FilterType.kAdjustARDelay.ordinal) {
                editor.putFloat("sliderARDelay", value)
            }
            if (this2.filterType == FilterType.kAdjustFieldOfView.ordinal) {
                editor.putFloat("sliderFoV", value)
            }
            editor.apply()
        }
        this2.filterValues[this2.filterType] = slider.values
    }

    /**
     * Resets the slider to 50 before adding the listener, so that setting does not count as a time
     * change.
     */
    private fun addTimeSliderListener(this2: ARYamaNaviFragment) {
        this2._binding?.zoomSlider?.values = listOf(50.0f)

        this2._binding?.zoomSlider?.addOnChangeListener { rangeSlider, value, fromUser ->
            onTimeSliderChange(this2, rangeSlider, value, fromUser)
        }
    }

    // Cubic mapping of the slider offset from its centre to a time delta
    private fun onTimeSliderChange(
        this2: ARYamaNaviFragment,
        rangeSlider: RangeSlider,
        value: Float,
        fromUser: Boolean
    ) {
        // The centre value 50 maps to zero. The cube keeps the sign and stays fine near the centre
        // but grows fast: 60 gives 10³ × 0.002 = 2.0, 40 gives -2.0, and 100 gives 250.
        // The filters share this slider; only the time slider moves the time.
        if (this2.filterType != FilterType.kTimeSlider.ordinal) return
        val v = (value - 50.0f).toDouble()
        this2.arYama?.setTimeDelta(v * v * v * 0.002)
        this2._binding?.resetButton?.visibility = View.VISIBLE
        this2._binding?.zoomOutButton?.visibility = View.VISIBLE
        this2._binding?.connectButton?.visibility = View.VISIBLE
        this2._binding?.modeButton?.visibility = View.VISIBLE
        this2._binding?.playButton?.visibility = View.VISIBLE
        // Any time-slider change, including 50, switches to manual mode and shows the extra buttons.
        this2.shareData.setManualMode(true)
    }

    /**
     * https links are read over HttpURLConnection; all other schemes, such as content: or file:,
     * go through the content resolver, which may return null.
     */
    @Throws(IOException::class)
    private fun openInputStream(uri: Uri): InputStream? {
        var input: InputStream?
        if (uri.scheme == "https") {
            var url = URL(uri.toString())
            val httpConn = url.openConnection() as HttpURLConnection
            httpConn.doInput = true
            httpConn.connect()
            input = httpConn.inputStream
        } else {
            val resolver = requireActivity().contentResolver
            input = resolver?.openInputStream(uri)
        }
        return input
    }


    // region.static
    // ------------------------------------------------------------
    // @ static
    // ------------------------------------------------------------
    companion object Companion{
        /**
         * Static, so it outlives fragment instances; onViewCreated sets it after the first view.
         */
        private var isCreated = false
        private var adwait = 0
        lateinit var instance: ARYamaNaviFragment

        /**
         * EXIF maps and byte order of the last opened photo, kept for copying into composed
         * photos; cameraShotSub clears the maps for live shots.
         */
        private var exifHash: Array<HashMap<String, Any>>? = null
        /**
         * Set from native code through setMakerNote and written after the marker value in saved
         * maker notes and user comments.
         */
        private var makerNote1: String = ""
        private var byteOrder: ByteOrder? = null
        @SuppressLint("StaticFieldLeak")
        var cameraPhotoBmp: Bitmap? = null
        private var cameraPhotoFov = 1.16
        /**
         * True while paused or while another app is picking or sharing; camera creation and the
         * capture wait loop check it.
         */
        internal var pauseF = false

        /**
         * Starts true, so the camera is paused when its view is first created, until onPlayCamera
         * is called.
         */
        private var cameraHidden = true
        private var countNoCamera = 0
        private var cameraPreview = false
        private var yamaIntent: Intent? = null


        var screenRotation = 90
        /**
         * Set through setDeviceRot; saveOriginalImage reads it as 1, −1, ±2 or other.
         */
        private var devicerot = 0
        private var dcompassX = 0.0f
        /**
         * The native scissor size, set through setScissorSize. composePhoto uses it when cropping
         * is off, and for centring.
         */
        private var scissorsize: SizeF = SizeF(1f, 1f)


        private var rotx: Float = 0.0f
        private var rotz0: Float = 0.0f
        private var rotz1: Float = 0.0f

        /**
         * Guards original-image saves; see saveOriginalImage.
         */
        internal var saveMutex = Mutex()
        /**
         * The photo orientation quaternion, built in openPhotoUri or set by native code through
         * setPhotoQuat, and combined with the screen rotation before it goes to native code.
         */
        private var qx = Quaternion()

        /**
         * Saves true synchronously and then tells the fragment's native side; returns true as a
         * menu click handler does.
         */
        private fun addToggleMenuOn(preferences:SharedPreferences,fragment: ARYamaNaviFragment,preference:String, menuitem: MenuItem):Boolean{
            val editor = preferences.edit()
            editor.putBoolean(preference,true)
            editor.commit()
            fragment.apply {
                setBoolPreferenceCpp(preference,true)
            }
            return true
        }
        /**
         * The OFF counterpart of addToggleMenuOn.
         */
        private fun addToggleMenuOff(preferences:SharedPreferences,fragment: ARYamaNaviFragment,preference:String, menuitem: MenuItem):Boolean{
            val editor = preferences.edit()
            editor.putBoolean(preference,false)
            editor.commit()

            fragment.apply {
                setBoolPreferenceCpp(preference,false)
            }
            return true
        }

            /**
             * Resets every filter on the given fragment and returns true as a menu click handler
             * does.
             */
            private fun addFilterMenuReset(fragment:ARYamaNaviFragment,menuitem: MenuItem):Boolean{
                fragment.apply {
                    resetAllFilter()
                }
                return true
            }

        /**
         * A null group, or a child that is not an AppCompatButton, leaves the title unchanged.
         */
        private fun setSegmentTitleAction(group: MaterialButtonToggleGroup?, i: Int, text: String) {
            (group?.getChildAt(i) as? AppCompatButton)?.text = text
        }

        /**
         * i is a child position in the group, not a button id; the child's id is looked up and
         * checked.
         */
        private fun setSelectedSegmentIndexAction(group: MaterialButtonToggleGroup?, i: Int) {
            group?.check(group.getChildAt(i).id)
        }

        /**
         * Starts a still capture on the given fragment.
         */
        private fun shotFinishAction(
            it: ARYamaNaviFragment
        ) {
            it.cameraStill()
        }
        /**
         * Opens the detail list on the newest fragment with the reverse enter animation.
         */
        fun showDetail(name:String, latitude: Long, longitude: Long) {
            instance.changeFragment(
                ExListFragment(name,latitude,longitude),
                "DETAIL",
                true
            )
        }

        /**
         * Makes the fader opaque and visible at once; hideFader later fades it out.
         */
        fun showFader() {
            val fader = instance.binding.fader
            fader.clearAnimation()
            fader.alpha = 1.0f
            fader.visibility = View.VISIBLE
        }

        fun logMemory() {
            val freeMemory = instance.getAvailableMemory()
            val free = freeMemory.availMem / 1048576.toLong()
            val message = "Memory Check " + free + " MB  " + freeMemory.lowMemory.toString()
            FirebaseCrashlytics.getInstance().log(message)
        }

        /**
         * Does nothing when the fader is already GONE. Otherwise it fades to transparent on the
         * main thread and sets GONE at the end, so the fader stops taking touches and space.
         */
        fun hideFader() {
            val fader = instance.binding.fader
            if(fader.visibility != View.GONE)
                instance.scope.launch(Dispatchers.Main) {
                    // Fade the overlay out, then remove it from the layout
                    fader.animate().alpha(0f).withEndAction { fader.visibility = View.GONE }
                }
        }
        /**
         * A 4096×2048 image counts as a 360 sphere; an exact 2:1 ratio is required. With no photo,
         * the !! throws.
         */
        fun checkDoubleWidth(): Boolean {
            return cameraPhotoBmp!!.width == cameraPhotoBmp!!.height * 2
        }

        fun checkString(str:String){
            // The argument is not used.
        }

        /**
         * Takes w first but builds Quaternion(x, y, z, w), the order the constructor uses
         * elsewhere.
         */
        fun setProjection(w:Float,x:Float, y:Float, z:Float){
            qx = Quaternion(x,y,z,w)
        }

        fun setScissorSize2(w: Float, h :Float) {
            scissorsize = SizeF(w,h)
        }


        @JvmStatic
        fun checkMemory(){
            logMemory()
        }

        @JvmStatic
        fun setDeviceRot(rot: Int) {
            devicerot = rot
        }

        @JvmStatic
        fun setPhotoQuat(quatW: Float, quatX: Float, quatY: Float, quatZ: Float) {
            setProjection(quatW, quatX, quatY, quatZ)
        }

        @JvmStatic
        fun setScissorSize(x: Float, y: Float) {
            setScissorSize2(x, y)
        }

        @JvmStatic
        fun OpenDetailNotification(name: String, latitude: Long, longitude: Long) {
            showDetail(name, latitude, longitude)
        }

        @JvmStatic
        fun fadeIn() {
            hideFader()
        }
        @JvmStatic
        fun blackOut() {
            showFader()
        }

        private fun openPhotoUriLambda10(dialog: DialogInterface, which: Int) {
        }

        private fun openPhotoUriLambda13(dialog: DialogInterface, which: Int) {
        }

        /**
         * Must be four comma-separated numbers, as openPhotoUri needs five numbers once the marker
         * is added.
         */
        @JvmStatic
        fun setMakerNote(makerNote: String) {
            makerNote1 = makerNote
        }
        private fun onAltLabelTappedLambda68(dialog: DialogInterface, which: Int){
        }

        private fun resumePhotoViewLambda160(dialog: DialogInterface, num: Int) {
        }

        private fun resumeCameraViewLambda161(dialog: DialogInterface, num: Int) {
        }

        private fun resumeIntentLambda8(dialog: DialogInterface, num: Int) {
        }

        /**
         * Throws when no photo is open, so callers must only ask in photo mode.
         */
        @JvmStatic
        fun getSphereBitmap() = cameraPhotoBmp!!

        /**
         * Writes the message to the debug log only; nothing is shown on screen.
         */
        @JvmStatic
        fun showMessage(message: String) {
            DebugLog.logWarning(message)
        }
        }
    // endregion
}
