package com.vallaza.ARYamaNavi

import Y2.h_2
import a3.g_2
import a3.u0_2
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Y_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.firebase.crashlytics.FirebaseCrashlytics
import databinding.CameraScreenBinding
import java.util.ArrayDeque
import java.util.ArrayList
import kotlin.math.absoluteValue
import kotlin.math.pow

class ARYamaNaviFragment(yamaIntent: Intent) : Fragment() {

    // region.global
    // ------------------------------------------------------------
    // @ global
    // ------------------------------------------------------------

    // screen
    internal var _binding: CameraScreenBinding? = null
    internal var arYama: ARYama? = null
    private lateinit var filterPopup: Y_2
    private var mFwdHandler: Handler? = null
    private var mRevHandler: Handler? = null
    internal var mainPhotoBmp: Bitmap? = null
    private var onShot = false
    private val shareData: ShareData by activityViewModels()
    private var zoom = 1f
    private var locality = ""
    private var filterType = 0
    private var filterBase = 0
    private lateinit var filterDefaultValues: Array<List<Float>>
    private lateinit var filterValues: Array<List<Float>>
    private val filterRangeValues: Array<List<Float>>
    private var repeatCount: Int
    private lateinit var mRevAction: Runnable
    private lateinit var mFwdAction: Runnable
    private val scope = a3.H_2.a(u0_2.b())

    private val animationTask: Runnable by lazy { Runnable { } }

    // selector
    private val items = arrayOf<CharSequence>("")
    private val itemsChecked = booleanArrayOf(false)
    private var sensorMode = 99999
    internal var toastTexts = ArrayDeque<String>()
    // endregion

    // region.lifecycle
    // ------------------------------------------------------------
    // @ lifecycle
    // ------------------------------------------------------------
    init {
        this.filterType = FilterType.kTimeSlider.ordinal
        this.filterBase = this.filterType
        // Defaults per FilterType ordinal. The distance filter starts at its second value 100 *
        // 0.5^(1/3), about 79.37.
        this.filterDefaultValues = arrayOf(
            listOf(50f),
            listOf(0f, 100f),
            listOf(0f, 100f * 0.5.pow(1.0 / 3.0).toFloat()),
            listOf(50f)
        )
        // One entry per FilterType ordinal, 11 in all. The first four start as the default lists
        // and the rest as a single 0.
        this.filterValues = arrayOf(
            this.filterDefaultValues[FilterType.kDensityFilter.ordinal],
            this.filterDefaultValues[FilterType.kElevationFilter.ordinal],
            this.filterDefaultValues[FilterType.kDistanceFilter.ordinal],
            this.filterDefaultValues[FilterType.kTimeSlider.ordinal],
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
            listOf(0f),
        )
        // min,max, step size
        this.filterRangeValues = arrayOf(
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
        DebugLog.logWarning("LifeCycle Fragment init")

        setInstance(this)
        this.repeatCount = -1;
        // Shared hold-to-repeat step shared with the forward action. The counter starts at -1, so
        // the first tick only gives feedback; from the second tick on the native step also runs.
        // The delay is 1000 / (repeatCount + 1) ms: 1000 at tick 0, 500 at tick 1, then down to 33
        // at tick 29.
        this.mRevAction = Runnable {
            repeatCount++
            if (1 < repeatCount) { revButtonTappedCpp() }
            // Only the first eleven ticks vibrate: 2 ms when repeatCount is 1, and 4 ms otherwise,
            // including the very first tick.
            if (repeatCount <= 10) { vibrate((if (this@ARYamaNaviFragment.repeatCount == 1) { 2 } else { 4 }).toLong()) }
            // From the 30th tick on, rescheduling stops and the clock switches to a continuous
            // delta of -86400.0 per update instead of discrete -86400.0 jumps.
            if (repeatCount >= 30) {
                repeatCount = 30
                (arYama)?.setTimeDelta(-86400.0)
                return@Runnable
            }
            (arYama)?.addTime(-86400.0)
            mRevHandler?.postDelayed(mRevAction, (1000 / (repeatCount + 1)).toLong())
        }
        // Mirror of mRevAction with +86400.0. Both actions share repeatCount, and only init sets
        // it to -1 here.
        this.mFwdAction = Runnable {
            repeatCount++
            if (1 < repeatCount) { fwdButtonTappedCpp() }
            if (repeatCount <= 10) { vibrate((if (this@ARYamaNaviFragment.repeatCount == 1) { 2 } else { 4 }).toLong()) }
            if (repeatCount >= 30) {
                repeatCount = 30
                (arYama)?.setTimeDelta(86400.0)
                return@Runnable
            }
            (arYama)?.addTime(86400.0)
            mFwdHandler?.postDelayed(mFwdAction, (1000 / (repeatCount + 1)).toLong())
        }

        // Kept in the companion, so the intent of the most recently constructed fragment replaces
        // any earlier one.
        Companion.yamaIntent = yamaIntent
        // A nonzero ad_type n becomes a random value in 0..|n|-1. For example, 3 or -3 gives 0, 1
        // or 2. A value of 0 stays 0.
        adwait = RemoteConfig.getLong("ad_type").toInt()
        if (adwait != 0) {
            adwait = adwait.absoluteValue - 1
            adwait = (0..adwait).random()

        }
    }

    // endregion

    // region.screen
    // ------------------------------------------------------------
    // @ screen
    // ------------------------------------------------------------
    fun setScreen() {
        DebugLog.logWarning( "LifeCycle setScreen")
        DebugLog.logWarning("surfaceChanged (" + requireView().width + ", " + requireView().height + ")")
        val orientation = getScreenOrientation()
        g_2.d(scope) {
            // Locking and at once unlocking makes this block wait until whoever holds the surface
            // mutex releases it, before the native side is created.
            val mutex = getBinding().uiSurface.mutex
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
        val packageName = requireActivity().packageName
        val id = resources.getIdentifier(name, "id", packageName)
        val segment = view?.findViewById<MaterialButtonToggleGroup?>(id)
        // The view is looked up now, but its text is changed in a post to the main looper. The
        // button id is popButton plus the 1-based index.
        Handler(Looper.getMainLooper()).post {
            val id = resources.getIdentifier("popButton${index + 1}", "id", requireActivity().packageName)
            segment?.findViewById<MaterialButton?>(id)?.text = text
        }
    }

    fun setSelectedSegmentIndex(name: String, index: Int) {
        val packageName = requireActivity().packageName
        val id = resources.getIdentifier(name, "id", packageName)
        val segment = view?.findViewById<MaterialButtonToggleGroup?>(id)
        // The index is 0-based. The group is given index + 1.
        Handler(Looper.getMainLooper()).post { segment?.check(index + 1) }
    }

    fun setSensorMode(sensorMode: Int) {
        this.sensorMode = sensorMode
    }

    fun setToast(message: String) {
        DebugLog.logWarning("toast:" + message)
        this.toastTexts.addLast(message)
        // Messages queue up. Only a message arriving into an empty queue starts the display, and
        // later ones wait behind it.
        if (this.toastTexts.size == 1) {
            setToastSub()
        }
    }

    fun shareSheet(title: String?, msg: String?, type: String?, uri: Uri): Intent {
        val context = requireActivity().applicationContext
        val intent = Intent(Intent.ACTION_SEND)
        // NEW_TASK is set because the intent is built from the application context.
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
            // Targets that h_2.K matches against this activity's class name go into excluded.
            // Every other target gets its own explicit copy of the send intent.
            if (h_2.K(className, i.activityInfo.name, false)) {
                excluded.add(cl)
            } else {
                val sendIntent = Intent(intent)
                sendIntent.component = cl
                others.add(sendIntent)
            }
        }
        // Above API 24 the chooser hides the excluded components. At 24 and below it is built from
        // the first remaining target, with the rest as initial intents. If no other target
        // remains, removeAt(0) throws.
        if (Build.VERSION.SDK_INT > 24) {
            val share = Intent.createChooser(intent, title)
            share.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toTypedArray())
            return share
        } else {
            val share = Intent.createChooser(others.removeAt(0), title)
            share.putExtra(Intent.EXTRA_INITIAL_INTENTS, others.toTypedArray())
            return share
        }
    }

    fun shotFinish(){
        DebugLog.logWarning( "PhotoRender: shot Finish")
        this.onShot = false
        // Recycling and then nulling keeps the freed bitmap from being drawn or recycled again.
        mainPhotoBmp?.recycle()
        mainPhotoBmp = null
    }

    fun vibrate(ms: Long) {
        // API 31 and up get the default vibrator through VibratorManager, and older versions use
        // VIBRATOR_SERVICE.
        val vibrator =
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                (activity?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            }

        try {
            // From API 26 a one-shot effect at default amplitude is used. Below that, the older
            // vibrate(ms) call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator == null) {
                    return
                }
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
        val value = filterType.ordinal
        // Only the four real filters, the ordinals below kResetFilter, rename the button and
        // become filterBase. Actions such as the adjustments only change filterType.
        if (filterType.ordinal < FilterType.kResetFilter.ordinal) {
            _binding?.navigateButton?.text = this.filterPopup.a().getItem(value).title
            this.filterBase = value
        }
        this.filterType = value
        DebugLog.logWarning("filterType:" + this.filterType)
        changeFilterTypeCpp(this.filterType)
        // The slider's bounds, step and values are all taken from the same ordinal, so
        // filterRangeValues and filterValues must stay aligned with FilterType.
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
        val context = requireContext()
        // Get the preferences for the settings
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The ON/OFF check marks start from the stored preference. Each choice writes both
        // SharedPreferences and the native copy so the two agree.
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
        // Items added without a group are in group 0. Making it exclusive turns ON/OFF into radio
        // choices.
        nmenu.setGroupCheckable(0, true, true)
    }

    /**
     * Map mode is opened from the main looper, whatever thread calls this.
     */
    fun onMapButtonTapped() {
            Handler(Looper.getMainLooper()).post {
                (arYama)?.openMapMode()
            }
    }
    // endregion

    // region.cpp
    // ------------------------------------------------------------
    // @ cpp
    // ------------------------------------------------------------
    private external fun createCpp(width: Int, height: Int, orientation: Int)
    private external fun initCpp()
    private external fun terminateCpp()
    internal external fun openStillCpp()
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
    private external fun setPhotoQuatCpp(quatX: Float, quatY: Float, quatZ: Float, quatW: Float)
    private external fun newIntentCpp()
    private external fun onResumeCpp()
    private external fun onPauseCpp()
    private external fun photoDidLoadCpp()
    private external fun onViewCreatedCpp()
    private external fun touchesBeganCpp()
    private external fun onButtonTappedCpp(name: String)
    private external fun onButtonLongTappedCpp(name: String)
    private external fun rightSliderChangeCpp(value: Float)
    private external fun leftSliderChangeCpp(value: Float)
    private external fun changeViewTypeSegmentCpp(index: Int)
    private external fun changeFilterTypeCpp(index: Int)
    private external fun changeScaleSegmentCpp(index: Int)
    private external fun revButtonTappedCpp()
    private external fun revButtonCanceledCpp()
    private external fun fwdButtonTappedCpp()
    private external fun fwdButtonCanceledCpp()
    private external fun setIntPreferenceCpp(key: String, value: Int)
    private external fun setFloatPreferenceCpp(key: String, value: Float)
    private external fun setBoolPreferenceCpp(key: String, value: Boolean)
    private external fun setScaleRangeCpp(min: Float, max: Float)
    // endregion

    // region.class
    // ------------------------------------------------------------
    // @ class
    // ------------------------------------------------------------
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

    // endregion

    // region.static
    // ------------------------------------------------------------
    // @ static
    // ------------------------------------------------------------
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
     * Static entry points that forward to native functions.
     */
    companion object {
        private var yamaIntent: Intent? = null
        private external fun setMakerNote1(makerNote: String)
        private external fun setDevicerot(rot: Int)
        private external fun setProjection(rotX: Float, rotY: Float, rotZ: Float, rotW: Float)
        private external fun setScissorSize2(x: Float, y: Float)
        private external fun showDetail(a: String, b: Long, c: Long)
        private external fun showFader()
        private external fun hideFader()
        private external fun logMemory()
        private var adwait = 0

        @JvmStatic
        fun checkMemory(){
            logMemory()
        }

        @JvmStatic
        fun setDeviceRot(rot: Int) {
            setDevicerot(rot)
        }

        @JvmStatic
        fun setPhotoQuat(quatX: Float, quatY: Float, quatZ: Float, quatW: Float) {
            setProjection(quatX, quatY, quatZ, quatW)
        }

        @JvmStatic
        fun setScissorSize(x: Float, y: Float) {
            setScissorSize2(x, y)
        }

        @JvmStatic
        fun OpenDetailNotification(note: String, seekTo: Long, timeScale: Long) {
            showDetail(note, seekTo, timeScale)
        }

        /**
         * fadeIn hides the fader and blackOut shows it.
         */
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

        @JvmStatic
        fun setMakerNote(makerNote: String) {
            setMakerNote1(makerNote)
        }
        private fun onAltLabelTappedLambda68(dialog: DialogInterface, which: Int){
        }

        private fun resumePhotoViewLambda160(dialog: DialogInterface, num: Int) {
        }

        private fun resumeCameraViewLambda161(dialog: DialogInterface, num: Int) {
        }

        private fun resumeIntentLambda8(dialog: DialogInterface, num: Int) {
        }

    }
    // endregion
}
