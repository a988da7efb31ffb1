package com.vallaza.ARYamaNavi

import C2.e_2
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.util.SizeF
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ScaleGestureDetector
import android.widget.Toast
import androidx.appcompat.widget.Y_2
import androidx.appcompat.widget.f_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.nio.ByteOrder
import java.time.Instant
import java.util.ArrayDeque
import java.util.TimerTask
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class ARYamaNaviFragment : Fragment() {
    val shareData: ShareDataViewModel by activityViewModels()

    internal var _binding: F0.a_2? = null

    private var filterPopup:Y_2? = null

    private var mScaleDetector: ScaleGestureDetector? = null
    private var mRotationDetector: RotationDetector? = null
    private var mTapDetector: TapDetector? = null
    private var centerX = 0f
    private var centerY = 0f
    private var fakeTouchDown = false
    private var zoom = 1.0f


    internal var cameraView: GLCameraSurfaceView? = null
    internal var arYama: ARYama? = null
    internal var mainPhotoBmp: Bitmap? = null
    private var onShot = false
    private var shotCount = 0
    private var onActivityF = false
    private var settingsF = false

    private val scope = CoroutineScope(Job())
    private var okButton: f_2? = null

    class PointOffset(x:Float,y:Float,xoffset:Float,yoffset:Float){
        val point = PointF(x,y)
        var offset = FloatPair(xoffset,yoffset)

    }
    enum class FilterType{ kDensityFilter,kElevationFilter,kDistanceFilter,kTimeSlider,kResetFilter,kOpenList,kOtherFilter,
        kAdjustFieldOfView,kAdjustARDelay,kCalibrateGyro,kAdjustCompass}

    private var locality = ""
    private var filterBase = FilterType.kTimeSlider.ordinal
    private var filterType = filterBase
    private var filterDefaultValues =
        arrayOf(
            listOf(50f),
            listOf(0f, 100f),
            listOf(0f, 0.5.pow(1.0 / 3).toFloat() * 100f),
            listOf(50f)
        )
    private var filterValues: Array<List<Float>>
    /**
     * Eleven entries, one per FilterType value, so indexing by ordinal stays in bounds. Entries
     * with three values carry two bounds and a third number.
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

    private var dateBlink: ObjectAnimator? = null
    private var timeBlink: ObjectAnimator? = null

    private var mInterstitialAd: InterstitialAd? = null

    private var shareSheetActivity: e.c_2? = null
    private var imageSaver:ImageSaver? = null
    private var imagePicker: e.c_2? = null

    init {
        // Declared after filterDefaultValues, so those lists are already set when this block runs.
        // Only the first four filters get defaults; the rest start at zero.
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

    private var repeatCount = -1
    private lateinit var mRevAction:Runnable
    private lateinit var mFwdAction:Runnable
    private var mRevHandler: Handler? = null
    private var mFwdHandler: Handler? = null

    init {
        k4.a.c("LifeCycle Fragment init")
        // The companion's instance always refers to the most recently constructed fragment.
        instance = this
        // While held, steps the time back by a day, repeating faster until it switches to a fixed time delta.
        mRevAction = object : Runnable {

            override fun run() {
                repeatCount++
                if(1 < repeatCount) {
                    revButtonTappedCpp()
                }
                // Haptic feedback fires for the first eleven runs only. The count-1 pulse is 2 ms
                // and the rest are 4 ms.
                if(repeatCount <= 10) {
                    vibrate(if (repeatCount == 1) 2L else 4L)
                }
                // From the 30th repeat on, the count is clamped and a continuous one-day delta
                // replaces discrete steps. Returning here stops reposting, so the loop ends until
                // it is restarted.
                if(repeatCount >= 30) {
                    repeatCount = 30
                    arYama?.setTimeDelta(-86400.0)
                    return
                }
                arYama?.addTime(-86400.0)
                // The delay shrinks as the hold continues: repeatCount 0 waits 1000 ms, 1 waits
                // 500 ms, 9 waits 100 ms, and 29 waits about 33 ms before the step switches to a
                // continuous delta.
                mRevHandler?.postDelayed(this, (1000/(repeatCount+1)).toLong())
            }
        }
        // While held, steps the time forward by a day, repeating faster until it switches to a fixed time delta.
        mFwdAction = object : Runnable {

            override fun run() {
                repeatCount++
                if(1 < repeatCount) {
                    fwdButtonTappedCpp()
                }
                if(repeatCount <= 10) {
                    vibrate(if (repeatCount == 1) 2L else 4L)
                }
                // The forward mirror of the reverse loop: clamp at 30, switch to a +86400 s delta
                // and stop reposting.
                if(repeatCount >= 30) {
                    repeatCount = 30
                    arYama?.setTimeDelta(86400.0)
                    return
                }
                arYama?.addTime(86400.0)
                mFwdHandler?.postDelayed(this, (1000/(repeatCount+1)).toLong())
            }
        }
    }


    internal var toastTexts = ArrayDeque<String>()

    private val animationTask by lazy {
    Runnable {
        // Width and height are swapped relative to scissorsize.
        val size = SizeF(scissorsize.height,scissorsize.width)
        view?.apply {
            // Nothing is drawn until ARYama finishes initializing, while paused, or before the
            // camera reports an image size.
            if(arYama?.initializing == false) {
                arYama?.let {
                    cameraView?.let { cameraView ->
                        if (!pauseF && cameraView.hasImageSize()) {
                            val value = orientationSensor
                            // With the camera hidden, the orientation sensor alone supplies the
                            // pose. Otherwise the camera pose is combined with the sensor.
                            val camera =
                                if (!cameraHidden) cameraView.currentCameraPose()
                                    ?.times(orientationSensor) else orientationSensor
                            camera?.let {
                                val timeInstant = Instant.now()
                                it.setPosition(cameraView.currentPosition())
                                it.fieldOfViewRadian = cameraView.getFieldOfView(this)
                                arYama?.setOrientation(value, camera, timeInstant,size)
                                cameraView.requestRender()
                                if(onShot){
                                    // The capture runs in the draw queue after the render request.
                                    // onShot is cleared only once mainPhotoBmp exists, so a
                                    // missing bitmap retries on the next tick.
                                    cameraView.enqueueOnDraw {
                                        val pixelHandler = glImagePixel()
                                        arYama?.bitBltCpp(pixelHandler)
                                        mainPhotoBmp?.let { bmp->
                                            shotCount++
                                            onShot = false
                                            imagePicker = SaveBitmap(requireActivity(),bmp,exifHash,makerNote1)
                                            shareSheetActivity?.launch()
                                        }
                                    }
                                }

                                // At most one queued toast is shown per tick, taken from the head.
                                // The emptiness check keeps pop from throwing on an empty deque.
                                if (toastTexts.isNotEmpty()) {
                                    toastTexts.pop()?.let { toastText ->
                                        val toast = Toast.makeText(
                                            context, toastText, Toast.LENGTH_SHORT
                                        )
                                        k4.a.c("Toast Text $toastText")
                                        toast.setGravity(Gravity.CENTER, 0, 0)
                                        toast.show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    } }

    internal var thumbnailTimer:TimerTask? = null

    private val items: Array<CharSequence> =
        arrayOf("")
    private val itemsChecked = booleanArrayOf(false)
    private var sensorMode = 99999

    private var resumeintent: Intent? = null

    private fun addDisplayMenu(menu: Menu) {
        val displayMenu = menu.addSubMenu(2131951660)
        addToggleMenu(displayMenu, 2131951684, "swARName")
        addToggleMenu(displayMenu, 2131951651, "swAREclipticLine")
        addToggleMenu(displayMenu, 2131951665, "swARHorizonLine")
        addSegmentMenu(displayMenu, 2131951661, "segmentARGrid", intArrayOf(2131952698, 2131951923, 2131951922))
        addToggleMenu(displayMenu, 2131951672, "swARLensFlare")
        addSegmentMenu(displayMenu, 2131951640, "segmentARAtmosphere", intArrayOf(2131951694, 2131951693, 2131951695))
        addSegmentMenu(displayMenu, 2131951668, "segmentARLandscape", intArrayOf(2131951670, 2131951671, 2131951669))
        val constellationMenu = menu.addSubMenu(2131951644)
        addToggleMenu(constellationMenu, 2131951644, "swARCons")
        addToggleMenu(constellationMenu, 2131951645, "swARConsPic")
        addToggleMenu(constellationMenu, 2131951639, "swARAsterism")
        val starMenu = menu.addSubMenu(2131951697)
        addFixedStarMenu(starMenu, 2131951697, "sliderFixedStarVMag",
            floatArrayOf(3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f))
        addToggleMenu(starMenu, 2131951679, "swARMessier")
        addToggleMenu(starMenu, 2131951681, "swARMilkyWay")
        val solarSystemMenu = menu.addSubMenu(2131951696)
        addToggleMenu(solarSystemMenu, 2131951649, "swARDwarfPlanets")
        addToggleMenu(solarSystemMenu, 2131951682, "swARMinorPlanets")
        addToggleMenu(solarSystemMenu, 2131951643, "swARComets")
        addToggleMenu(solarSystemMenu, 2131951680, "swARMeteor")
        addSegmentMenu(solarSystemMenu, 2131951690, "segmentARPSatellite", intArrayOf(2131951684, 2131951683))
        val satelliteMenu = menu.addSubMenu(2131951691)
        addSegmentMenu(satelliteMenu, 2131951691, "segmentARSatellite", intArrayOf(2131952700, 2131952699, 2131952697))
        addToggleMenu(satelliteMenu, 2131952701, "swARStarlink")
        addToggleMenu(satelliteMenu, "OneWeb", "swAROneWeb")
        // This item resets the preferences to their defaults.
        menu.add(2131952661).setOnMenuItemClickListener {
            ARYamaNaviActivity.instance.resetDefaultPreference(2132148234)
            true
        }
    }

    private fun addFilterMenu(menu: Menu) {
        menu.apply {
            add(2131952040).setOnMenuItemClickListener {
                val type = FilterType.kDensityFilter
                changeFilterType(type)
                // The first three items are added in enum order, so the item index equals the
                // filter's ordinal.
                getItem(type.ordinal).isChecked = true
                true
            }
            add(2131952085).setOnMenuItemClickListener {
                val type = FilterType.kElevationFilter
                changeFilterType(type)
                getItem(type.ordinal).isChecked = true
                true
            }
            add(2131952051).setOnMenuItemClickListener {
                val type = FilterType.kDistanceFilter
                changeFilterType(type)
                getItem(type.ordinal).isChecked = true
                true
            }
            add(1, 0, 0, 2131952678).setOnMenuItemClickListener {
                resetAllFilter()
                true
            }
            add(1, 0, 0, 2131952575).setOnMenuItemClickListener {
                onSearchButtonTapped(null)
                true
            }
            if (filterType <= FilterType.kOtherFilter.ordinal) {
                getItem(filterType).isChecked = true
            }
            // Makes group 0 single-choice, so checking one filter unchecks the others. Reset and
            // search sit in group 1 and are unaffected.
            setGroupCheckable(0, true, true)
        }
    }

    private fun addFixedStarMenu(menu: Menu, titleId: Int, key: String, magnitudes: FloatArray) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val format = resources.getString(2131951698)
        val current = ARYamaNaviActivity.getFloatPreference(key)
        menu.addSubMenu(titleId).apply {
            for (magnitude in magnitudes) {
                val item = add(String.format(format, magnitude)).setOnMenuItemClickListener {
                    val editor = preferences.edit()
                    editor.putFloat(key, magnitude)
                    // commit writes synchronously, so the stored value is in place before the
                    // native side is told.
                    editor.commit()
                    setFloatPreferenceCpp(key, magnitude)
                    true
                }
                // Exact float comparison: a stored magnitude not in the list leaves every item
                // unchecked.
                item.isChecked = current == magnitude
            }
            setGroupCheckable(0, true, true)
        }
    }

    private fun addSegmentMenu(menu: Menu, titleId: Int, key: String, itemTitles: IntArray) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        k4.a.c("preference:$key")
        // The selection is stored as the index in string form. A non-numeric stored value makes
        // toInt throw.
        val selected = ARYamaNaviActivity.getStringPreference(key).toInt()
        menu.addSubMenu(titleId).apply {
            itemTitles.forEachIndexed { index, itemTitle ->
                val item = add(itemTitle).setOnMenuItemClickListener {
                    val editor = preferences.edit()
                    // The stored index is the item's position in itemTitles, so reordering titles
                    // changes what saved values mean.
                    editor.putString(key, index.toString())
                    editor.commit()
                    setIntPreferenceCpp(key, index)
                    true
                }
                item.isChecked = selected == index
            }
            setGroupCheckable(0, true, true)
        }
    }

    /**
     * Resolves the resource title and delegates to the title-string overload.
     */
    private fun addToggleMenu(menu: Menu, titleId: Int, key: String) {
        val title = resources.getString(titleId)
        addToggleMenu(menu, title, key)
    }



    /**
     * State here is shared by every instance and outlives any one fragment.
     */
    companion object Companion{
        private var isCreated = false
        private var adwait = 0
        lateinit var instance: ARYamaNaviFragment

        private var exifHash: Array<HashMap<String, Any>>? = null
        private var makerNote1: String = ""
        private var byteOrder: ByteOrder? = null
        private var cameraPhotoBmp: Bitmap? = null
        private var cameraPhotoFov: Double = 1.16
        internal var pauseF = false

        private var cameraHidden = true
        private var countNoCamera = 0
        private var cameraPreview = false
        private var yamaIntent: Intent? = null

        private var orientationSensor: e_2 = e_2()

        internal var screenRotation = 90
        private var devicerot = 0
        private var dcompassX = 0.0f
        private var scissorsize: SizeF = SizeF(1f, 1f)


        private var rotx: Float = 0.0f
        private var rotz0: Float = 0.0f
        private var rotz1: Float = 0.0f

        internal var saveMutex = Mutex()

        /**
         * Stores true synchronously, then mirrors it to the native side. Returning true consumes
         * the click.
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
         * Stores false synchronously, then mirrors it to the native side. Returning true consumes
         * the click.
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
             * Clears every filter through the fragment and consumes the click.
             */
            private fun addFilterMenuReset(fragment:ARYamaNaviFragment,menuitem: MenuItem):Boolean{
                fragment.apply {
                    resetAllFilter()
                }
                return true
            }
        }
}
