package com.vallaza.ARYamaNavi

import android.app.ActivityManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowMetrics
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import binding.CameraScreenBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import com.vallaza.ARYamaNavi.DebugLog

class ARYamaNaviFragment : Fragment() {
    companion object {
        /**
         * Companion fields are shared by every fragment instance.
         */
        private var exifHash: Array<HashMap<String, Any>>? = null
        private var byteOrder: ByteOrder? = null
        private var cameraPhotoBmp: Bitmap? = null
        private var adwait = 0
    }

    class PointOffset(x: Float, y: Float, dx: Float, dy: Float) {
        var point = PointF(x, y)
        var offset = FloatPair(dx, dy)
    }

    private var imageSaver: ImageSaver? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    private var onShot = false
    private val animationTask: Runnable by lazy {
        Runnable {
        }
    }

    class FloatPair(a: Float, b: Float) {
        var x = a
        var y = b
    }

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
        kAdjustCompass,
    }

    private var shareSheetActivity: ActivityResultLauncher<Intent>? = null
    val shareData: ShareData by lazy {
        ShareData()
    }

    var mainPhotoBmp: Bitmap? = null
        private set
    /**
     * A rotation index 0..3 becomes degrees, so index 3 gives 270.
     */
    val screenRotation: Int
        get() { return (getScreenOrientation() % 4) * 90 }

    var _binding: CameraScreenBinding? = null
    private val binding get() = _binding!!

    private var mInterstitialAd: InterstitialAd? = null

    /**
     * An ad is requested only when ad_type is at least 1, adwait is zero and no ad is already
     * held, so at most one is kept. After a failed load the field stays null, so a later call
     * tries again.
     */
    private fun loadInterstitialAd() {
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
     * Draws the button into its own bitmap, then onto the target canvas. Its left/top offset is
     * applied before the given matrix, so the label keeps its place under the same transform.
     */
    private fun drawLabel(canvas: Canvas, matrix: Matrix, viewid: Int) {
        val view = requireActivity().findViewById<AppCompatButton>(viewid)
        // Bitmap.createBitmap throws for zero width or height, so unlaid-out views are skipped.
        if (view.width == 0 || view.height == 0) return
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val bmpcanvas = Canvas(bmp)
        view.draw(bmpcanvas)
        val matrix2 = Matrix(matrix)
        matrix2.preTranslate(view.left.toFloat(), view.top.toFloat())
        canvas.drawBitmap(bmp, matrix2, null)
    }

    fun createPhoto(
        cameraPhotoBmp: Bitmap?,
        isShared: Boolean,
        isBackgroundPhoto: Boolean
    ) {
        DebugLog.logWarning("createPhoto")
        val photoOrientationInt = getPhotoOrientationCpp()
        val saveExifHash = if (cameraPhotoBmp != null) exifHash else null
        val saveByteOrder = byteOrder
        val mainScope = scope
        // The save inputs are captured before launching, so later changes to the shared exif data
        // or byte order do not reach this save. Exif data is kept only when a camera photo is
        // supplied.
        mainScope.launch(Dispatchers.Main) {
            try {
                // wait until the main photo has been rendered
                withTimeout(10000) {
                    while (mainPhotoBmp == null) {
                        delay(100)
                    }
                }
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
                        app.markExpectingReturn()
                        val uri = imageSaver?.getUri()
                        val intent = shareSheet("title", title, "image/jpeg", uri!!)
                        shareSheetActivity?.launch(intent)
                        // Returning here skips the end log, but shotFinish and close360PhotoCpp in
                        // the finally block still run.
                        return@launch
                    } else {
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
                if (isBackgroundPhoto) {
                    cameraPhotoBmp?.recycle()
                    requireActivity().requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                close360PhotoCpp()
            }
        }
    }

    private fun onActivityButtonTapped(
        view: View
    ) {
        val cameraActivity = requireActivity() as ARYamaNaviActivity
        if (!cameraActivity.checkWriteStoragePermission()) {
            return
        }
        FirebaseCrashlytics.getInstance().log("onActivityButtonTapped Start")
        // A second tap while onShot is set is ignored, so only one action dialog opens per shot.
        if (onShot) return
        onShot = true
        onButtonTapped(view)
        mainPhotoBmp?.recycle()
        // Clearing this makes createPhoto wait for a newly rendered main photo instead of reusing
        // the previous one.
        mainPhotoBmp = null

        val dlg = ActionChoiceDialog()
        dlg.setCancelAction(
            { shotFinish()
                close360PhotoCpp()
                                   })
        dlg.setShareAction (
            { createPhoto(cameraPhotoBmp, true, false)
                    })
        dlg.setSaveAction({ createPhoto(cameraPhotoBmp, false, false)
                    })
        dlg.show(requireActivity().supportFragmentManager, dlg.tag)

    }

    private fun getScreenOrientation(): Int {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.R ) {
            val disp = requireActivity().display
            return disp!!.rotation
        } else {
            return requireActivity().windowManager.defaultDisplay.rotation
        }
    }

    private lateinit var okButton: AppCompatButton
    private fun onAltLabelTapped() {
        val editWindow = LocationManager.getInstance()
        val alt_gps = editWindow.altitude.toInt()
        // The allowed range is based on GPS altitude. For example, 800 m gives 750 to 1800 m.
        val warnMinus : Int = alt_gps - 50
        val warnPlus : Int = alt_gps + 1000
        val valueInput = androidx.appcompat.widget.AppCompatEditText(requireContext())
        // Adding 0.5 before truncating rounds positive heights, so 123.6 becomes 124.
        val alt_num = (getHeightCpp() + 0.5f).toInt()
        valueInput.setMaxLines(1)
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
        valueInput.setGravity(Gravity.CENTER)
        valueInput.setText(""+alt_num)
        val mes = resources.getString(R.string.altitude)
        // The filter always returns the source unchanged, so it never blocks typing; it only
        // toggles the OK button. Text that does not parse, such as a lone "-", leaves the button
        // as it was.
        valueInput.filters = arrayOf(InputFilter { sourceinputed, start, end, dest, dstart, dend ->
            // text as it will read after this edit
            val head = dest.subSequence(0, dstart).toString()
            val alt_input = head + sourceinputed.subSequence(start, end - start).toString() + dest.subSequence(dend, dest.length).toString()
            DebugLog.logWarning("filter[" + sourceinputed +  "][" + dest + "]:" + alt_input)
            val alt = alt_input.toFloatOrNull()
            if (null != alt) {
                okButton.isEnabled = alt >= warnMinus && alt <= warnPlus
            }
            sourceinputed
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
                    setHeightCpp((num).toDouble())
                } ?: run {
                    // If the text is not a number, the height shown when the dialog opened is
                    // applied.
                    setHeightCpp((alt_num).toDouble())
                }
                ARYama.refresh()
            }.show()

        // okButton is assigned right after show(), before the user can type, so the filter can
        // reach it.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE) as AppCompatButton
        // This listener is attached after show() rather than through the builder, so Reset refills
        // the field without closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            valueInput.setText(""+alt_gps)
        }
    }

    private fun onButtonTapped(v: View?) {
        if (v == null) return
        val resourceName = requireContext().resources.getResourceEntryName(v.id)
        FirebaseCrashlytics.getInstance().log("onButtonTapped:$resourceName")
        onButtonTappedCpp(resourceName)
    }

    private fun onButtonLongTapped(v: View?): Boolean {
        // Returning true consumes the long press, even when no view is given.
        if (v == null) return true
        val resourceName = requireContext().resources.getResourceEntryName(v.id)
        FirebaseCrashlytics.getInstance().log("onButtonLongTapped:$resourceName")
        onButtonLongTappedCpp(resourceName)
        return true
    }

    /**
     * Reads two big-endian 4-byte words at offset and offset + 4 and returns the first divided by
     * the second. bytes must hold at least offset + 8 bytes, or wrap throws. A zero denominator
     * yields infinity or NaN rather than an exception.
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

    private fun getAvailableMemory(): ActivityManager.MemoryInfo {
        val activityManager =
            requireActivity().getSystemService(AppCompatActivity.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }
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
}
