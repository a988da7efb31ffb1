package com.vallaza.ARYamaNavi

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import databinding.CameraScreenBinding
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ARYamaNaviFragment : Fragment() {

    private var _binding: CameraScreenBinding? = null

    internal var cameraView: GLCameraSurfaceView? = null
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var zoom: Float = 0f
    private var filterType: Int = 0
    private lateinit var imagePicker: ActivityResultLauncher<Intent>
    internal var mainPhotoBmp: Bitmap? = null

    lateinit private var filterValues: Array<List<Float>>
    private var onActivityF = false
    private val scope: CoroutineScope = MainScope()

    private val animationTask: Runnable by lazy { HideThenShowRunnable(this) }

    /**
     * point holds a position and offset a width/height pair. composePhoto uses offset for the
     * output and crop sizes.
     */
    class PointOffset(pointX: Float, pointY: Float, offsetX: Float, offsetY: Float) {
        val point = PointF(pointX, pointY)
        var offset = FloatPair(offsetX, offsetY)
    }

    class FloatPair(var x: Float, var y: Float)

    enum class FilterType {
        kDensityFilter, kElevationFilter, kDistanceFilter, kTimeSlider, kResetFilter, kOpenList, kOtherFilter, kAdjustFieldOfView, kAdjustARDelay, kCalibrateGyro, kAdjustCompass
    }

    private fun adjustCompass(filterType: Int): Boolean {
        this.filterType = filterType
        changeFilterTypeCpp(filterType)
        _binding?.navigateButton?.setText(resources.getString(2131951751))
        _binding?.zoomSlider?.visibility = View.INVISIBLE
        if (Build.VERSION.SDK_INT < 28) {
            _binding?.saveButton?.backgroundTintList = null
            _binding?.cancelButton?.backgroundTintList = null
        }
        return true
    }

    private fun <T> callActivity(block: () -> T) {
        block()
    }

    private fun cameraShotSub(shotOption: Boolean) {
        // Locked so the screen can't rotate while the shot is being taken.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        _binding?.clearButton?.isEnabled = false
        exifHash = null
        // The old bitmaps are recycled, and cameraPhotoBmp is cleared before the capture starts.
        // The wait loop below then ends only when shotScreen delivers a new frame, not the
        // previous one.
        this.mainPhotoBmp?.recycle()
        this.mainPhotoBmp = null
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        this.cameraView?.pause()
        pauseF = true
        this.scope.launch(Dispatchers.IO) {
            cameraView?.shotScreen(shotOption)
            // wait until the camera frame has been captured
            while (cameraPhotoBmp == null) {
                delay(500)
            }
            mainViewShot()
        }
    }

    private fun changeFilterType(index: Int) {
        // Throws IndexOutOfBoundsException for an index outside FilterType's entries.
        changeFilterType(FilterType.entries[index])
    }

    private fun changeFragment(fragment: PopupFragment, tag: String, reverseAnimation: Boolean = false) {
        DebugLog.logInfo("===ChangeFragment:$tag===")
        onActivityF = true
        // Only a view that is playing gets paused, and only then is the popup given a callback to
        // resume it. A view that was already paused stays paused.
        if (this.cameraView?.isPlaying == true) {
            this.cameraView?.pause()
            fragment.callback = { this.cameraView?.play() }
        }
        FirebaseCrashlytics.getInstance().log("ChangeFragment:$tag")
        // Posted to the main looper so the transaction runs on the UI thread after this call
        // returns.
        Handler(Looper.getMainLooper()).post {
            val beginTransaction = parentFragmentManager.beginTransaction()
            beginTransaction.g("Yama")
            beginTransaction.u(0)
            if (reverseAnimation) {
                beginTransaction.setCustomAnimations(2130771998, 2130772016, 2130771998, 2130772022)
            } else {
                beginTransaction.setCustomAnimations(2130772021, 2130772016, 2130772016, 2130772022)
            }
            beginTransaction.t(true)
            beginTransaction.c(2131362201, fragment, tag)
            beginTransaction.i()
        }
    }

    private fun composePhoto(cameraPhotoBmp: Bitmap?, mainPhotoBmp: Bitmap, option: Int): Bitmap? {
        val defaultSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val canvasWidth: Float
        val canvasHeight: Float
        // With no camera frame, or in 360 mode, the canvas is 1.5× the main view's longer side, at
        // 4:3 in the same orientation. A 1080×1920 view gives 2160×2880.
        if (cameraPhotoBmp == null || this.is360PhotoModeCpp()) {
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
        var renderWidth: Int = (canvasHeight * mainSurfaceRatioValue).toInt()
        var renderHeight: Int = (canvasWidth / mainSurfaceRatioValue).toInt()
        val shotPhotoFullScreen: Boolean = defaultSharedPreferences.getBoolean("swPhotoCrop", true)
        // When the main view is narrower than the canvas, height governs. A 1080×1920 view on
        // 2160×2880 (0.5625 < 0.75) gives a full-screen crop of 1080×1440 and photoScale =
        // 2880/1440 = 2.
        if (mainSurfaceRatioValue < canvasRatio) {
            renderHeight = canvasHeight.toInt()
            sheerViewRatio.offset.x = mainPhotoBmp.width.toFloat()
            sheerViewRatio.offset.y = Math.rint((if (shotPhotoFullScreen) {
                (sheerViewRatio.offset.x / canvasRatio)} else {scissorsize.height}).toDouble()).toFloat()
            // Vertical offset that centres the crop within scissorsize.
            sheerViewRatio.point.y = (Math.rint((scissorsize.height - sheerViewRatio.offset.y).toDouble()).toFloat() / 2.0f)
            photoScale = (cameraSurfaceRatio.offset.y / sheerViewRatio.offset.y)
            scissorScale = scissorsize.height / sheerViewRatio.offset.y
            if (!shotPhotoFullScreen) {
                // Without full-screen cropping, the output width follows the scissor region at
                // photoScale instead of the canvas width.
                cameraSurfaceRatio.offset.x = Math.rint((sheerViewRatio.offset.x * photoScale).toDouble()).toFloat()
            }
        } else {
            // Same as the branch above, but width governs.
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
        // zoom starts at 0, and any value under 1 counts as 1, so the camera frame is never drawn
        // smaller than its crop.
        val zoomScale = max(1.0f, zoom)
        var photoBmp: Bitmap? = null
        val photoBitmapCanvas: Canvas
        try {
            photoBmp = Bitmap.createBitmap(cameraSurfaceRatio.offset.x.toInt(), cameraSurfaceRatio.offset.y.toInt(), Bitmap.Config.ARGB_8888)
            photoBmp.setHasAlpha(true)
            photoBitmapCanvas = Canvas(photoBmp)
            if (cameraPhotoBmp != null) {
                val matrixSurfaceRatio = Matrix()
                // Matrix pre-operations act on the bitmap in reverse order. The camera frame is
                // first centred on the origin, then zoomed and scaled to the crop. It is then
                // shifted by the pan offset in output pixels, with y inverted, and finally moved
                // to the output centre.
                matrixSurfaceRatio.preTranslate(cameraSurfaceRatio.offset.x / 2.0f, cameraSurfaceRatio.offset.y / 2.0f)
                matrixSurfaceRatio.preTranslate(centerX * photoScale, -centerY * photoScale)
                matrixSurfaceRatio.preScale(scissorScale, scissorScale)
                matrixSurfaceRatio.preScale(zoomScale, zoomScale)
                matrixSurfaceRatio.preTranslate(-(canvasWidth / 2.0f), -(canvasHeight / 2.0f))
                photoBitmapCanvas.drawBitmap(cameraPhotoBmp, matrixSurfaceRatio, Paint())
            }
        } catch (e1: Exception) {
            // Any failure while allocating or drawing recycles the partial bitmap, ends the shot
            // through shotFinish and returns null.
            FirebaseCrashlytics.getInstance().log("Error:" + e1.message)
            Toaster.show("Error:" + e1.localizedMessage)
            FirebaseCrashlytics.getInstance().recordException(e1)
            photoBmp?.recycle()
            shotFinish()
            return null
        }
        DebugLog.logWarning("PhotoRender: draw main surface")
        val mainSurfacePaint = Paint()
        // SRC_OVER draws the main view on top of the camera frame, so the frame shows through
        // wherever the main view is transparent.
        mainSurfacePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        val mainSurfaceMatrix = Matrix()
        mainSurfaceMatrix.preTranslate(cameraSurfaceRatio.offset.x / 2.0f, cameraSurfaceRatio.offset.y / 2.0f)
        mainSurfaceMatrix.preScale(photoScale, photoScale)
        mainSurfaceMatrix.preTranslate(-(mainPhotoBmp.width.toFloat() / 2.0f), -(mainPhotoBmp.height.toFloat() / 2.0f))
        photoBitmapCanvas.drawBitmap(mainPhotoBmp, mainSurfaceMatrix, mainSurfacePaint)
        // The smaller ratio is used so the overlay fits the crop on both axes.
        val uiScale = min(sheerViewRatio.offset.x / mainPhotoBmp.width.toFloat(), sheerViewRatio.offset.y / mainPhotoBmp.height.toFloat())
        val uiMatrix = Matrix()
        DebugLog.logWarning("shotUI:$option ${cameraSurfaceRatio.offset.x} ${cameraSurfaceRatio.offset.y} ${mainPhotoBmp.width.toFloat()}")
        // Anchors the UI overlay on the output edge chosen by option, then rotates it by
        // (option-1)×90°. 1.5707964 is π/2. Option 1 gives (w/2, h), the bottom centre, unrotated.
        // Option 2 gives (0, h/2) at 90°, option 3 gives (w/2, 0) at 180°, and option 0 gives (w,
        // h/2) at -90°.
        uiMatrix.preTranslate((cameraSurfaceRatio.offset.x * (0.5f - 0.5f * sin(((option - 1).toFloat() * 1.5707964f).toDouble()).toFloat())), (cameraSurfaceRatio.offset.y * (0.5f + 0.5f * cos(((option - 1).toFloat() * 1.5707964f).toDouble()).toFloat())))
        uiMatrix.preRotate((((option - 1).toFloat()) * 90.0f))
        uiMatrix.preScale(uiScale, uiScale)
        uiMatrix.preScale(photoScale, photoScale)
        // The overlay pivot is the main view's horizontal centre, at a height two button heights
        // below the top of the zoom-in button. That point lands on the anchor above.
        uiMatrix.preTranslate(-(mainPhotoBmp.width.toFloat() / 2.0f), -(binding.zoomInButton.y + binding.zoomInButton.height * 2))
        DebugLog.logWarning("PhotoRender: draw label")
        if (defaultSharedPreferences.getBoolean("swPhotoTarget", true)) {
            drawLabel(photoBitmapCanvas, uiMatrix, 2131362476)
            drawLabel(photoBitmapCanvas, uiMatrix, 2131362049)
            drawLabel(photoBitmapCanvas, uiMatrix, 2131362025)
        }
        photoBitmapCanvas.save()
        return photoBmp
    }

    private fun createCollectMenu(menu: Menu) {
        // Field-of-view, AR-delay and gyro items are offered only while the camera is shown.
        // cameraHidden starts true.
        if (!cameraHidden) {
            menu.add(2131951755).setOnMenuItemClickListener { item ->
                changeFilterType(FilterType.kAdjustFieldOfView)
                rightSliderChangeCpp(filterValues[filterType][0])
                true
            }
            menu.add(2131951753).setOnMenuItemClickListener { item ->
                changeFilterType(FilterType.kAdjustARDelay)
                rightSliderChangeCpp(filterValues[filterType][0])
                true
            }
            menu.add(2131951933).setOnMenuItemClickListener { item ->
                val calibrateGyro = FilterType.kCalibrateGyro.ordinal
                filterType = calibrateGyro
                changeFilterTypeCpp(calibrateGyro)
                _binding?.zoomSlider?.visibility = View.INVISIBLE
                if (Build.VERSION.SDK_INT < 28) {
                    _binding?.saveButton?.backgroundTintList = null
                    _binding?.cancelButton?.backgroundTintList = null
                }
                true
            }
        }
        menu.addSubMenu(2131951751).let {
            // Compass items pass kAdjustCompass.ordinal + 1 to + 6, which lie past the last
            // FilterType entry. They are sent as raw ints and must not go through
            // changeFilterType(Int), where FilterType.entries[index] would throw.
            it.add(2131952796).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal)
            }
            it.add(2131952549).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 1)
            }
            it.add(2131952078).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 2)
            }
            it.add(2131952816).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 3)
            }
            it.add(2131952977).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 4)
            }
            it.add(2131952863).setOnMenuItemClickListener { item ->
                adjustCompass(FilterType.kAdjustCompass.ordinal + 5)
            }
            // This item only notifies the native side. filterType, the button text and the slider
            // stay unchanged.
            it.add(2131952678).setOnMenuItemClickListener { item ->
                changeFilterTypeCpp(FilterType.kAdjustCompass.ordinal + 6)
                true
            }
        }
    }

    private fun createImagePicker() {
        this.imagePicker =
            registerForActivityResult(f.d_2()) { result ->
                if (result.resultCode == -1) {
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
                // Reset on every outcome, so the flag set when another screen was opened doesn't
                // stay set.
                onActivityF = false
            }
    }

    /**
     * Companion state is shared by all instances of the fragment and outlives each one.
     * cameraShotSub polls cameraPhotoBmp from here.
     */
    companion object {
        private var cameraPhotoBmp: Bitmap? = null
        private var exifHash: Array<HashMap<String, Any>>? = null
        internal var pauseF = false
        private var cameraHidden = true
        private var scissorsize = SizeF(1.0f, 1.0f)
    }
}
