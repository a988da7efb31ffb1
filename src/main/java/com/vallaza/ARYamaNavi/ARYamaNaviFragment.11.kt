package com.vallaza.ARYamaNavi

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.RangeSlider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import databinding.CameraScreenBinding
import kotlin.math.pow
import kotlin.math.sqrt
import picker.ImagePicker

class ARYamaNaviFragment : Fragment()  {
    private var _binding: CameraScreenBinding? = null
    var arYama: ARYama? = null
    var cameraView: GLCameraSurfaceView? = null
    private var centerX = 0f
    private var centerY = 0f
    private var dateBlink: ObjectAnimator? = null
    private var timeBlink: ObjectAnimator? = null
    private lateinit var imagePicker: ImagePicker
    private var mRotationDetector: RotationDetector? = null
    private var mScaleDetector: ScaleGestureDetector? = null
    private var mTapDetector: TapDetector? = null
    var onActivityF = false
    var resumeintent:Intent? = null
    private var zoom = 0f
    private var locality: String? = null
    lateinit var mRevAction: Runnable
    lateinit var mFwdAction: Runnable

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val density = resources.displayMetrics.density
        val yamaNaviActivity = requireActivity() as ARYamaNaviActivity
        PreferenceManager.getDefaultSharedPreferences(requireContext())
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
        if (Build.VERSION.SDK_INT < 26) {
            binding.mainSurface.setZOrderMediaOverlay(false)
        }else{
            binding.mainSurface.setZOrderMediaOverlay(true)
        }
        binding.uiSurface.setZOrderOnTop(false)
        binding.uiSurface.setZOrderMediaOverlay(true)
        binding.headingText.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#080808"))


        val sliderHandler = Handler(Looper.getMainLooper())

        var sliderCenter : Runnable? = null

        binding.skipButton.setOnClickListener {
            if (isTouchValid) {
                val currentTime = System.currentTimeMillis()
                // A second press within kSkipDelay of the first turns the audio off and shows the
                // compass alert instead of skipping. lastTouchTime is reset to 0 so a third press
                // counts as a fresh first press.
                if(currentTime-lastTouchTime < kSkipDelay){
                    changeAudioCpp(false)
                    mainHandler.post { mainActivity.showCompassAlert(true) }
                    lastTouchTime = 0
                }else{
                    val duration = getVideoDurationCpp()
                    // The first press jumps to nine tenths of the duration, e.g. a duration of 200
                    // seeks to 180. It also records the time so a quick second press can be
                    // detected.
                    setVideoCurrentTimeCpp(duration*9/10)
                    lastTouchTime = currentTime
                }
                if(!pauseF){
                    vibrate(50)
                }
                uiSurfaceListener.setNeedsLayout()
            }
        }
        binding.muteButton.setOnClickListener {
            if (isTouchValid) {
                playVideoCpp(false)
                // Mute only toggles when more than 10 units remain before the end. Otherwise
                // playback stays stopped by the call above.
                if(getVideoCurrentTimeCpp()+10 < getVideoDurationCpp()){
                    changeAudioCpp(!getAudioMuteCpp())
                    binding.muteButton.isSelected = !getAudioMuteCpp()
                    mainHandler.post { mainActivity.showCompassAlert(true) }
                    setVolumeCpp(if(!getAudioMuteCpp()){1F} else {0F})
                    playVideoCpp(true)
                }
                if(!pauseF){
                    vibrate(50)
                }
                mainActivity.setPreference()
            }
        }
        binding.pauseButton.setOnClickListener {
            if (isTouchValid) {
                val playerType = getPlayerTypeCpp()
                // In spin-anime mode the button advances the camera action and never toggles
                // resumeF. The visibility changes below then follow the unchanged resumeF.
                if (playerType == kSpinAnime) {
                    cameraNextAction()
                    lastTouchTime = System.currentTimeMillis()
                } else if(getVideoCurrentTimeCpp()+10 < getVideoDurationCpp()){
                    val isNaviMode = if(mainActivity.isConnected()){true }else{false}
                    if (isNaviMode){
                        mainActivity.showMagnetAlert()
                        mainActivity.showCompassAlert(true)
                        setVibratorCpp(1)
                    }
                    changeVideoPlayerCpp(isNaviMode)
                    playVideoCpp(false)
                    // resumeF flips only here, so the button layout below always reflects the
                    // state after this press.
                    resumeF = !resumeF
                }
                if(resumeF){
                    binding.lockButton.visibility = View.VISIBLE
                    if(getPlayerTypeCpp() != kSpinAnime){
                        binding.skipButton.visibility = View.VISIBLE
                        binding.pauseButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), 2131230947))
                        binding.vibeButton.visibility = View.INVISIBLE
                    }
                }else{
                    binding.lockButton.visibility = View.INVISIBLE
                    if(getPlayerTypeCpp() != kSpinAnime){
                        binding.skipButton.visibility = View.INVISIBLE
                        binding.pauseButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), 2131230946))
                        if (getWavFramesCpp() > 0) {
                            if (mainActivity.isOnline()) {
                                binding.vibeButton.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                if(!pauseF){
                    vibrate(50)
                }
            }
        }
        binding.lockButton.setOnClickListener {
            if (isTouchValid) {
                // While paused both the vibration and the compass lock are skipped, not only the
                // vibration.
                if(!pauseF){
                    vibrate(10)
                    compassLockCpp()
                }
            }
        }
        binding.shareButton.setOnClickListener {
            shareButtonAction()
        }
        binding.confirmButton.setOnClickListener {
            confirmButtonAction()
        }
        binding.leftButton.setOnClickListener {
            if (isTouchValid) {
                // A click moves by 0.00025 and re-bases the initial location. The first argument
                // moves on the up/down axis, the second on the left/right axis.
                adjustLocationCpp(0.0, -0.00025,true)
                setInitLocationCpp()
                mainHandler.post { mainActivity.showCompassAlert(true) }
                if(!pauseF){
                    vibrate(10)
                }
            }
        }

        // A long press replaces mFwdAction each time. It then repeats a step one hundredth the
        // size of a click (0.0000025 against 0.00025) every 100 ms for as long as the view stays
        // pressed.
        binding.leftButton.setOnLongClickListener { view ->
            mFwdAction = Runnable {
                // Passes false and skips setInitLocationCpp, so the repeated fine steps do not
                // re-base the initial location.
                adjustLocationCpp(0.0, -0.0000025,false)
                if (view.isPressed) {
                    mainHandler.postDelayed(mFwdAction, 100)

                }
            }
            if (isTouchValid) {
                mainHandler.post(mFwdAction)
            }
            true
        }
        binding.downButton.setOnClickListener {
            if (isTouchValid) {
                adjustLocationCpp(-0.00025,0.0,true)
                setInitLocationCpp()
                mainHandler.post { mainActivity.showCompassAlert(true) }
                if(!pauseF){
                    vibrate(10)
                }
            }
        }
        binding.upButton.setOnClickListener {
            if (isTouchValid) {
                adjustLocationCpp(+0.00025, 0.0,true)
                setInitLocationCpp()
                mainHandler.post { mainActivity.showCompassAlert(true) }
                vibrate(10)
            }
        }

        binding.recenterButton.setOnClickListener {
            if (isTouchValid) {
                if (touchAction == kTouchNormal) {
                    listView.list_view.smoothScrollToPosition(listView.getSelectedGroup())
                } else {
                    // Outside normal mode the scroll waits 1000 ms and only then returns
                    // touchAction to kTouchNormal.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        listView.list_view.smoothScrollToPosition(listView.getSelectedGroup())
                        touchAction = kTouchNormal
                    }, 1000)
                }
                // The nearby-point circles are drawn only when there are no messages to show.
                if (messages.data.isEmpty()) {
                    val location = getLocationCpp()
                    val list = ArrayList<PointOffset>()
                    // Converts the location into the same x/y frame as listTag and listCity.
                    // location[1] feeds x and location[0] feeds y with the opposite sign.
                    val x = location[1] - 153.55
                    val y = 138.55 - location[0]
                    for (tag in listTag){
                        val dist = sqrt((x - tag.x).pow(2) + (y - tag.y).pow(2))
                        // Only points closer than 20.0 * 1000 = 20000 units are kept. Tags and
                        // cities are appended to the same list, so a point in both lists appears
                        // twice.
                        if (dist < 20.0 * 1000) {
                            // Each offset component is +1 when the current position lies on the
                            // positive side of the point. On an exact tie it is -1.
                            val offsetX = if((x - tag.x) > 0){1.toFloat()}else{-1.toFloat()}
                            val offsetY = if((y - tag.y) > 0){1.toFloat()}else{-1.toFloat()}
                            list.add(PointOffset(tag.x.toFloat(), tag.y.toFloat(), offsetX, offsetY))
                        }
                    }
                    for (city in listCity){
                        val dist = sqrt((x - city.x).pow(2) + (y - city.y).pow(2))
                        if (dist < 20.0 * 1000) {
                            val offsetX = if((x - city.x) > 0){1.toFloat()}else{-1.toFloat()}
                            val offsetY = if((y - city.y) > 0){1.toFloat()}else{-1.toFloat()}
                            list.add(PointOffset(city.x.toFloat(), city.y.toFloat(), offsetX, offsetY))
                        }
                    }
                    displayCircle(list)
                }
            }
        }
        binding.recenterButton.setOnLongClickListener {
            // Returning false while paused leaves the long press unconsumed.
            if (pauseF) {
                return@setOnLongClickListener false
            }
            // If messages are already showing they are shown again. Otherwise the mode switches
            // only when there is at least one message.
            if(touchAction == kShowMessage){
                displayMessage()
            }else{
                if(!messages.data.isEmpty()){
                    touchAction = kShowMessage
                    displayMessage()
                }
            }
            true
        }
        binding.zoomOutButton.setOnClickListener {
            if (isTouchValid){
                if(getChangeZoomCpp() && !pauseF){
                    vibrate(10)
                    changeZoomCpp(false)
                    mainActivity.storePreference()
                }
            }
        }

        binding.connectButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.DisplayConnect()
            }
        }

        binding.resetButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.resetTimer()
            }
        }

        // The touch listener only lights the lamp on ACTION_DOWN. It returns false so the button's
        // own click handling still runs.
        binding.playButton.setOnTouchListener { v, event ->
            if (isTouchValid){
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    mainActivity.showStartButtonLamp()
                }
            }
            false
        }
        binding.modeButton.setOnTouchListener { v, event ->
            if (isTouchValid){
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    mainActivity.showBackStartButtonLamp(Color.WHITE)
                }
            }
            false
        }

        binding.titleText.setOnClickListener {
            Toast.makeText(requireContext(),"Version " + BuildConfig.VERSION_NAME,Toast.LENGTH_SHORT).show()
        }

        // swallows taps so they don't reach the views below
        binding.toastLabel.setOnClickListener { }

        // Alpha swings between 1.0 and 0.5, 1000 ms each way, so one full blink takes 2 s. It
        // repeats until stopped.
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

        if(shareData.isTimerShown()){
            binding.resetButton.visibility =  View.VISIBLE
            binding.zoomOutButton.visibility =  View.VISIBLE
            binding.connectButton.visibility =  View.VISIBLE
            binding.modeButton.visibility =  View.VISIBLE
            binding.playButton.visibility =  View.VISIBLE
            startTimeAnime()
        }

        binding.stopButton.rotation = 45F

        binding.exitButton.setOnClickListener {
            if (isTouchValid) {
                setPlayerTypeCpp(kSpinAnime)
                stopVideoCpp()
                cancelRecord()
                changePhotoViewPreference()
            }
        }
        binding.stopButton.setOnClickListener {
            if (isTouchValid) {
                if (!showCancelIcon){
                    expandFab()
                }else{
                    collapseFab()
                }
            }
        }
        binding.stopButton.setOnLongClickListener {
            if (isTouchValid) {
                if (!showCancelIcon){
                    collapseFab()
                    resetVideo()
                }else{
                    collapseFab()
                }
            }
            true
        }

        binding.rightButton.setOnClickListener {
            if (isTouchValid) {
                adjustLocationCpp(0.0, +0.00025,true)
                setInitLocationCpp()
                mainHandler.post { mainActivity.showCompassAlert(true) }
                if(!pauseF){
                    vibrate(10)
                }
            }
        }

        binding.scanButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.replaceFrag(2)
                setNeedsDisplay(screenId)
            }
        }

        binding.clearButton.setOnTouchListener { v, event ->
            if (isTouchValid){
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        binding.clearButton.isSelected = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        binding.clearButton.isSelected = false
                    }
                }
                binding.clearButton.performClick()
            }
            false
        }

        binding.clearButton.setOnClickListener {
            if (isTouchValid){
                // A long press sets startLongTouch. The next click then removes every gesture
                // regardless of count and clears the flag.
                if(startLongTouch){
                    removeAllGesture()
                    startLongTouch = false
                }else{
                    if(getGestureNumCpp() > 0){
                        if(binding.clearButton.isSelected){
                            removeAllGesture()
                        }else{
                            removeLastGestureCpp()
                        }
                    }
                }
                uiSurfaceListener.setNeedsLayout()
            }
        }

        binding.clearButton.setOnLongClickListener {
            if (isTouchValid){
                startLongTouch = true
                if(getGestureNumCpp() > 0){
                    // Here the selected state has the opposite meaning from a click: selected
                    // removes only the last gesture.
                    if(binding.clearButton.isSelected){
                        removeLastGestureCpp()
                    }else{
                        removeAllGesture()
                    }
                }
                uiSurfaceListener.setNeedsLayout()
            }
            true
        }

        binding.backButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.replaceFrag(1)
            }
        }

        binding.startButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.replaceFrag(3)
            }
        }

        binding.saveButton.setOnClickListener {
            if (isTouchValid){
            }
        }

        binding.cancelButton.setOnClickListener {
            if (isTouchValid){
                mainActivity.replaceFrag(2)
                startCheckActivityCpp(false)
            }
        }

        binding.secondaryToggleGroup
            .addOnButtonCheckedListener { group, checkedId, isChecked ->
                if(containFilterMenuButton(checkedId)){
                    if(isChecked){
                        // Menu order 0 leaves time-slider mode for kOtherFilter before opening the
                        // popup. Order 1 just opens it. Any other item remaps two filter types,
                        // checks a fixed button and runs the item's action directly.
                        when (filterPopup?.menu?.findItem(checkedId)?.order) {
                            0 -> {
                                if (filterType == FilterType.kTimeSlider.ordinal) {
                                    filterType = FilterType.kOtherFilter.ordinal
                                }
                                filterPopup?.show()
                            }
                            1 -> {
                                filterPopup?.show()
                            }
                            else -> {
                                if(filterType == FilterType.kAdjustFieldOfView.ordinal){
                                    filterType = FilterType.kDensityFilter.ordinal
                                }else if(filterType == FilterType.kAdjustCompass.ordinal){
                                    filterType = FilterType.kOpenList.ordinal
                                }
                                group.check(group.findViewById<ImageToolbarButton>(2131362432).id)
                                filterPopup?.menu?.performIdentifierAction(checkedId,0)
                            }
                        }
                    }
                }
            }


        binding.firstToggle.setOnTouchListener { v, event ->
            if (isTouchValid){
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> filterPopup?.show()
                }
            }
            false
        }
        binding.secondToggle.setOnTouchListener { v, event ->
            if (isTouchValid){
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> filterPopup?.show()
                }
            }
            false
        }

        binding.thirdToggle.setOnTouchListener { v, event ->
            if (isTouchValid){
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> filterPopup?.show()
                }
            }
            false
        }

        // The popup is anchored to the fragment's root view. The toggle listeners above use ?. so
        // a touch before this point does nothing.
        filterPopup = PopupMenu(requireContext(),requireView())
        filterPopup?.let { pop ->
            val menu = pop.menu
            addFilterMenu(menu)

        }


        PreferenceManager.getDefaultSharedPreferences(requireContext())
        val layoutParams = binding.toastLabel.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.k = 2131362476
        binding.toastLabel.layoutParams = layoutParams

        binding.zoomSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {
                slider.alpha = 1F
                vibrate(5)
                stopTimeAnime()
                vibrate(5)
                // Starting a new drag drops the pending recentering runnable and clears the
                // reference, so release always creates a fresh one.
                sliderCenter?.let{
                    sliderHandler.removeCallbacksAndMessages(it)
                    sliderCenter = null
                }
            }
            override fun onStopTrackingTouch(slider: RangeSlider) {
                // The slider is fully opaque while dragged and at 0.85 alpha at rest.
                slider.alpha = 0.85F
                sliderCenter = SliderCenterRunnable(sliderHandler,slider)
                sliderCenter?.let{
                    sliderHandler.post(it)
                }
                // Blinking restarts only when the timer controls are shown, which is judged by the
                // reset button's visibility.
                if(_binding?.resetButton?.visibility == View.VISIBLE){
                    startTimeAnime()
                }
            }
        })

        // Posted instead of run now because bottomLayout has no measured height yet, and a height
        // of 0 would give the whole screen. E.g. (2400 - 400) / 2.5 = 800, truncated to an Int.
        Handler(Looper.getMainLooper()).post {
            mainActivity.kPuranHeight = ((requireContext().resources.displayMetrics.heightPixels - binding.bottomLayout.height) / resources.displayMetrics.density).toInt()
        }
        layoutChange(requireActivity().resources.configuration.orientation)


        binding.helpButton.setText(locality)

        arYama?.onViewCreated()

        onViewCreatedCpp()
        yamaNaviActivity.setPreference()

        // isCreated lives in the companion, so the divider is shown only for the first view
        // creation in the process, not per instance.
        if(!Companion.isCreated){
            _binding?.divider?.visibility = View.VISIBLE
            Companion.isCreated = true
        }
        // A pending intent is delivered once and then cleared, so recreating the view does not
        // replay it.
        onNewIntent(yamaIntent)
        yamaIntent = null
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        DebugLog.logWarning("LifeCycle Fragment onViewStateRestored " + savedInstanceState)
    }

    fun openAlbum(){
        (requireActivity() as ARYamaNaviActivity).checkMediaLocationPermission()
        // onActivityF stops a second picker from launching while one is already open. pauseF is
        // raised for as long as the picker is up.
        if(onActivityF)return
        onActivityF = true
        openAlbumCpp()
        (requireActivity().application as ApplicationMain).markExpectingReturn()
        pauseF = true
        val packageManager = requireActivity().packageManager
        // Tries ACTION_OPEN_DOCUMENT, then ACTION_PICK on external images, then
        // ACTION_GET_CONTENT. The last is launched without checking that anything resolves it.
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
    fun restartCamera(){
        // The old view is always removed first, so returning while paused leaves no camera view at
        // all.
        removeCamera()

        if(pauseF){
            return
        }

        try {
            _binding?.let{
                var availableMemory = getAvailableMemory()
                // availMem is in bytes and 0x100000 is 1048576, so 524288000 bytes is logged as
                // 500 MB. It is logged before and after creating the view.
                FirebaseCrashlytics.getInstance().log("Memory Check "+availableMemory.availMem / 0x100000L+" MB  "+availableMemory.lowMemory)
                cameraView = GLCameraSurfaceView(requireContext())
                availableMemory = getAvailableMemory()
                FirebaseCrashlytics.getInstance().log("Memory Check "+availableMemory.availMem / 0x100000L+" MB  "+availableMemory.lowMemory)
                // Index 0 places the camera view beneath the other children of bottomLayout.
                it.bottomLayout.addView(cameraView,0)
                it.mainSurface.setCameraView(cameraView)
                setFov()

                if(cameraPreview){
                    cameraView?.play()
                }
            }

            if(cameraHidden){
                onPauseCamera()
                hideFader()
            }

        }catch (e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    fun resumeCameraView(){
        val cameraInfo = GLCameraSurfaceView.getListChoices(context)

        // Order of precedence: a stored photo wins, then the no-camera case. A new camera is
        // created only when none exists and CAMERA permission is granted.
        if(cameraPhotoBmp != null){
            if(cameraView == null){
                resumePhotoView()
            }
            setInitLocationCpp()
        }else if(cameraInfo.size==0){
            // The analytics event fires only on the first no-camera case. The post-increment shows
            // the dialog for counts 0, 1 and 2 only. The count is shared by all instances in the
            // process.
            if(countNoCamera == 0){
                val bundle = Bundle()
                bundle.putString("Model", Build.MODEL)
                FirebaseAnalytics.getInstance(requireContext()).logEvent("Error_NoCamera",bundle)
            }
            if(countNoCamera++ < 3){
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), 2132017560)
                builder.setTitle(2131952544)
                builder.setMessage(2131952624)
                builder.setPositiveButton(android.R.string.ok) { _, _ -> }
                builder.create().show()
            }
        }else if(cameraView == null
            && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            val h = Handler(Looper.getMainLooper())
            // Posted so the camera is rebuilt on the main thread after the current call returns.
            h.post { restartCamera() }
        }
    }
    fun selectedSegmentIndex(name:String):Int{
        val packageName: String = requireActivity().getPackageName()
        val id: Int = resources.getIdentifier(name, "id", packageName)

        val group = view?.findViewById<MaterialButtonToggleGroup>(id)

        // Returns 0 when the view or the group with that name is missing.
        return group?.run {indexOfChild(group.findViewById(checkedButtonId))}?:0
    }

    fun setCenter(centerX:Float,centerY:Float) {
        this.centerX = centerX
        this.centerY = centerY
    }

    /**
     * The value is stored as a one-element list at the ordinal's index. The slider is updated only
     * when this type is the active filter.
     */
    fun setFilterSliderValue(type: FilterType,value:Float){
        filterValues[type.ordinal] = listOf(value)
        DebugLog.logWarning("filter[setSliderValue]:"+filterType+" "+type.ordinal+" "+value)
        if(filterType == type.ordinal){
            // Posted to the main looper so it may be called from any thread. The ?. skips the
            // update if the view is gone by then.
            Handler(Looper.getMainLooper()).post { _binding?.zoomSlider?.values = listOf(value) }
        }
    }

    fun setNeedsDisplay(id:Int){
        // 0 renders the main surface and 1 the UI surface. Any other id is ignored.
        when(id){
            0 -> {
                binding.mainSurface.requestRender()
            }
            1 ->{
                binding.uiSurface.requestRender()
            }
        }
    }

    fun setNoCompassMode(){
        filterType = FilterType.kAdjustCompass.ordinal
        _binding?.navigateButton?.text = resources.getString(2131951751)
        changeFilterTypeCpp(FilterType.kAdjustCompass.ordinal)
        _binding?.zoomSlider?.visibility = View.INVISIBLE
        // Button tints are cleared only below API 28.
        if (Build.VERSION.SDK_INT < 28) {
            _binding?.saveButton?.backgroundTintList = null
            _binding?.cancelButton?.backgroundTintList = null
        }
    }

    fun setScale(zoom: Float) {
        this.zoom = zoom
    }

    /**
     * Ordinals are stored in filterType, used as indices into filterValues and passed to
     * changeFilterTypeCpp. Reordering or inserting entries changes all three.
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

    lateinit var filterValues : Array<List<Float>>
    private var filterPopup: PopupMenu? = null
    private var filterType = 0
    class FloatPair(var x:Float,var y:Float)
    /**
     * Both offset components are only ever +1 or -1 where created above.
     */
    class PointOffset(x:Float,y:Float,offsetX:Float,offsetY:Float){
        val point = PointF(x,y)
        var offset = FloatPair(offsetX,offsetY)
    }

    /**
     * Companion state is shared by every instance and survives view and fragment recreation within
     * the process.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var cameraPhotoBmp: Bitmap? = null
        var cameraPreview = false
        var isCreated = false
        var cameraHidden : Boolean = true
        internal var pauseF = false
        var countNoCamera = 0
        private var yamaIntent: Intent? = null
    }
}
