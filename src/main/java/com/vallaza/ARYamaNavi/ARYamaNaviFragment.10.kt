package com.vallaza.ARYamaNavi

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import binding.CameraScreenBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ARYamaNaviFragment : Fragment() {

    private lateinit var mTapDetector: TapDetector
    private lateinit var mRotationDetector: RotationDetector
    var arYama: ARYama? = null
    var cameraView: GLCameraSurfaceView? = null
    private var fakeTouchDown: Boolean = false
    private var imageSaver: ImageSaver? = null

    // This property is only valid between onCreateView
    // and onDestroyView.
    private var _binding: CameraScreenBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

        ): View {
        DebugLog.logWarning("LifeCycle Fragment onCreateView $savedInstanceState")
        FirebaseCrashlytics.getInstance().log("on create view")
        (requireActivity() as ARYamaNaviActivity).fullScreen()
        if (_binding != null) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("binding is not null"))
        }
        if (_binding == null) {
            _binding = CameraScreenBinding.inflate(inflater, container, false)
            // Alpha goes 1 → 0.5 → 0.5 → 1 over 2000 ms and repeats forever, holding at half
            // opacity through the middle third.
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
            filterValues[FilterType.kDensityFilter.ordinal] = listOf(seekBarProgress.toFloat())

            // Restore the filter state saved in onSaveInstanceState
            Handler(Looper.getMainLooper()).post {
                if (savedInstanceState != null) {
                    // filterBase keeps its current value when the key is absent.
                    filterBase = savedInstanceState.getInt("filterType", filterBase)
                    for (i in filterValues.indices) {
                        // A missing key leaves that entry unchanged.
                        savedInstanceState.getFloatArray("$i")?.let { filterValues[i] = it.toList() }
                    }
                }
                changeFilterType(filterBase)
            }

            rightSliderChangeCpp(seekBarProgress.toFloat())
        }

        // These run on every view creation, including when an existing binding was kept.
        binding.titleText.visibility = View.INVISIBLE
        binding.navigateButton.visibility = View.INVISIBLE
        binding.speedText.visibility = View.INVISIBLE
        binding.modeButton.visibility = View.INVISIBLE
        binding.playButton.visibility = View.INVISIBLE
        binding.secondaryToggleGroup.check(binding.secondaryToggleGroup.getChildAt(0).id)
        binding.secondaryToggleGroup.removeViewAt(1)
        return binding.root
    }
    private var filterValues: Array<List<Float>> = Array(FilterType.entries.size) { emptyList() }
    private var onActivityF = false

    fun onMapButtonTapped(view: View?) {
        // While onActivityF is true, later map and help taps are ignored.
        if (onActivityF) return
        onActivityF = true
        onButtonTapped(view)
        onMapButtonTapped()
    }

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
        // A plain ACTION_MAIN launch with no extras is ignored. Any other intent is held until the
        // next onResume.
        if (intent == null || intent.action == Intent.ACTION_MAIN && intent.extras == null)
            return
        val fragment = requireActivity().supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment)
        if (fragment != null && fragment != this)
            requireActivity().supportFragmentManager.g1()
        resumeintent = intent
    }

    override fun onPause() {
        super.onPause()
        pauseF = true
        DebugLog.logWarning("LifeCycle Fragment onPause")
        FirebaseCrashlytics.getInstance().log("on pause")
        TargetShape.reset()

        arYama?.onPause()
        onPauseCpp()

        // This records whether the preview was playing before it is paused. Companion fields are
        // shared by every instance and outlive a single fragment.
        cameraPreview = cameraView?.isPlaying() ?: false
        if (cameraPreview) cameraView?.onPause()
        removeCamera()
        Toaster.cancel()
    }

    fun onPauseCamera() {
        DebugLog.logWarning("Pause Camera")
        cameraView?.pause()
        cameraHidden = true
        // Only ordinals strictly between kOtherFilter (6) and kAdjustCompass (10), i.e. 7 to 9,
        // switch back to filterBase when the camera pauses.
        if (FilterType.kOtherFilter.ordinal < filterType && filterType < FilterType.kAdjustCompass.ordinal)
            changeFilterType(filterBase)
    }

    fun onPlayCamera() {
        DebugLog.logWarning("Play Camera")
        cameraView?.play()
        cameraHidden = false
        cameraPreview = true
    }

    override fun onResume() {
        DebugLog.logWarning("LifeCycle Fragment onResume")
        FirebaseCrashlytics.getInstance().log("on resume")
        super.onResume()
        pauseF = false

        var memInfo = getAvailableMemory()
        // 0x100000 is 1,048,576 bytes. For example, 3,221,225,472 bytes gives 3072 MB, with
        // integer division truncating any remainder.
        var availMemMb: Long = (memInfo.availMem / 0x100000L);
        FirebaseCrashlytics.getInstance().log("Memory Check " + availMemMb + " MB  " + memInfo.lowMemory)

        // The pending intent is handled once and then cleared.
        if (resumeintent != null) {
            resumeIntent(resumeintent!!)
            resumeintent = null
        }
        resumeCameraView()
        arYama?.onResume()
        if (BannerAdController.isInitialized()){
            BannerAdController.instance.onCookieConsentChecked()
        }
        onResumeCpp()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This stores filterBase rather than filterType. Each filterValues entry is keyed by its
        // index as a string, e.g. "0" for kDensityFilter, matching the restore in onCreateView.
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
        removeCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        FirebaseCrashlytics.getInstance().log("on destroy")
        arYama?.onDestroy()
        terminateCpp()
        DebugLog.logWarning("LifeCycle Fragment onDestroy")
    }

    override fun onDestroyView() {
        // The help button text must be read before _binding is cleared below.
        locality = binding.helpButton.text.toString()
        FirebaseCrashlytics.getInstance().log("on destroy view")
        super.onDestroyView()
        binding.mainSurface.onDestroyView()
        binding.uiSurface.release()
        // Consider not storing the binding instance in a field,
        // if not needed.
        _binding = null
    }

    fun onThumbnailButtonTapped(view: View?) {
        binding.scanButton.visibility = View.INVISIBLE
        val saveduri = imageSaver?.getSavedUri()
        if (saveduri != null) {
            cameraView?.onPause()
            removeCamera()
            openPhotoUri(saveduri)
        }
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // While the view is absent or not visible, touches are consumed and ignored.
        if ((view?.visibility ?: View.INVISIBLE) != View.VISIBLE) return true
        if (event.pointerCount == 1 && event.action == MotionEvent.ACTION_DOWN) {
            touchesBeganCpp()
        }

        try {
            if (mTapDetector.detect(event)) {
                // After a detected tap, the next ACTION_MOVE is rewritten as ACTION_DOWN, so the
                // handlers below see a gesture start rather than a move with no preceding down.
                // Any other event just clears the flag.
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

    companion object {
        var pauseF : Boolean = false
        private var cameraHidden = true
        private var cameraPreview : Boolean = false
    }
    private lateinit var mScaleDetector: ScaleGestureDetector

    private var resumeintent : Intent? = null

    // A point together with an offset
    class PointOffset(pointX : Float, pointY : Float, offsetX : Float, offsetY : Float) {
        val point: PointF = PointF(pointX, pointY)
        var offset = FloatPair(offsetX, offsetY)
    }
    private var locality : String? = null

    /**
     * Ordinals index filterValues, are stored as ints in filterType and filterBase, and bound the
     * range check in onPauseCamera. Reordering entries changes all three.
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
    private var filterType = 0
    private var filterBase = 0  // to be base filter


}
