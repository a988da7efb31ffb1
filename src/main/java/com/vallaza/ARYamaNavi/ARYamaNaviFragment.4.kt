package com.vallaza.ARYamaNavi

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import app.binding.NaviBinding
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar

class ARYamaNaviFragment : Fragment() {
    companion object {
        /**
         * Held in the companion, so the photo is shared by all instances and outlives a single
         * fragment.
         */
        private var cameraPhotoBmp: Bitmap? = null
        var screenRotation = 90
        private var cameraPhotoFov = 1.16
    }

    var _binding: NaviBinding? = null
    var arYama: ARYama? = null
    private lateinit var filterPopup: PopupMenu
    private var imageSaver: ImageSaver? = null
    private var onActivityF = false
    private var filterType = 0
    private var filterValues: Array<List<Float>>

    /**
     * point comes from the first two values and offset from the last two; only offset can be
     * replaced.
     */
    class PointOffset(f1: Float, f2: Float, f3: Float, f4: Float) {
        val point = PointF(f1, f2)
        var offset = FloatPair(f3, f4)
    }
    var cameraView: GLCameraSurfaceView? = null

    private fun onCloseButtonTapped(view: View) {
        // While a shot is being saved the photo bitmap is still needed, so closing is refused.
        if (onShot) {
            Toaster.show("Now Saving...")
            return
        }
        showFader()
        // Recycle then null, so no later code can draw a recycled bitmap.
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        restartCamera()
        onButtonTapped(view)
        showInterstitialAd()
    }

    private fun logInt(int: Int) {
        Logger.logDebug(int.toString())
    }

    private fun onShareSheetResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            Logger.logWarning("sharesheet: $intent ${intent?.getPackage()}")
        }
        Logger.logWarning("sharesheet result:${result.resultCode}")
        Logger.logWarning("imageSaver flush")
        // Flush and finish run whatever the result code; RESULT_OK only adds logging.
        imageSaver?.flush()
        shotFinish()
        Logger.logWarning("show open ad share sheet")
    }

    private fun onBackStackChanged() {
        Logger.logWarning("return?  " + parentFragmentManager.fragments.size)
        // Acts only when this fragment is the only one left, meaning an overlay fragment has just
        // been popped.
        if (parentFragmentManager.fragments[0] == this && parentFragmentManager.fragments.size == 1) {
            Logger.logInfo("===PopFragment:$tag===")
            FirebaseCrashlytics.getInstance().log("ChangeFragment:$tag")
            onActivityF = false
            val activity = requireActivity() as ARYamaNaviActivity
            // settingsF is set when the settings fragment opens, so the close notification is sent
            // once per opening and then cleared.
            if (settingsF) {
                activity.setNotificationCpp("SettingsViewCloseNotification")
                settingsF = false
            }
            val activity2 = requireActivity()
            WindowInsetsControllerCompat(activity2.window, activity2.window.decorView).a(WindowInsetsCompat.Type.d())
        }
    }

    private fun restoreFilterSlider(savedInstanceState: Bundle?) {
        val slider = _binding?.zoomSlider
        // Only on a fresh start; with saved state the slider keeps what was restored.
        if (savedInstanceState == null && slider != null) {
            // Only restore the saved values when all of them lie inside the slider's range
            for (value in filterValues[filterType]) {
                // Any single out-of-range value aborts the restore and leaves the slider
                // unchanged, since setting values outside valueFrom..valueTo is rejected by the
                // slider.
                if (!(slider.valueFrom <= value && value <= slider.valueTo)) {
                    Logger.logWarning("filterValue[$filterType]:${filterValues[filterType]}")
                    return
                }
            }
            slider.values = filterValues[filterType]
        }
    }

    private fun onTimeButtonTapped(view: View?) {
        // onActivityF blocks a second dialog or fragment change while one is open; here it is
        // cleared through the dismiss path.
        if (onActivityF) return
        onActivityF = true
        callActivity {
            // Posting to the main looper makes the dialog get built and shown on the UI thread,
            // whatever thread callActivity runs this block on.
            Handler(Looper.getMainLooper()).post {
                val fragment = this
                val cal: Calendar = Calendar.getInstance()
                // Seconds since 1970 plus the offset are scaled to the milliseconds Calendar
                // expects, e.g. 1_000.5 s becomes 1_000_500 ms; the fraction is truncated by
                // toLong.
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
                        _binding?.trackButton?.visibility = View.INVISIBLE
                        fragment.shareData.setTimeChanged(false)
                        fragment.stopTimeAnime()
                    }
                    setOnDismissListener {
                        onTimeDialogDismissed(fragment, it)
                    }
                    show()
                }
            }
        }
    }

    private var onShot = false

    private fun onDateButtonTapped(view: View?) {
        if (onActivityF) return
        onActivityF = true
        callActivity {
            Handler(Looper.getMainLooper()).post {
                val fragment = this
                val cal: Calendar = Calendar.getInstance()
                // Same conversion as the time dialog: (seconds + offset) * 1000 gives epoch
                // milliseconds.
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
                        _binding?.trackButton?.visibility = View.INVISIBLE
                        fragment.shareData.setTimeChanged(false)
                        fragment.stopTimeAnime()
                        // The reset button clears the guard itself as well as the dismiss
                        // listener, so the flag is false by either route.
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

    private fun onFilterButtonTapped(view: View) {
        filterPopup = PopupMenu(ContextThemeWrapper(requireContext(), R.style.CorrOverlayPopupMenu), view, 0)
        val menu = filterPopup.menu
        addFilterMenu(menu)
        filterPopup.show()
    }

    private fun onMapButtonLaunch(fragment: ARYamaNaviFragment) {
        // Without Play services the alternative map fragment is used.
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

    private fun onOpenFujiMenuItem(it: MenuItem): Boolean {
        val context = requireActivity()
        val intent = Intent(requireContext(), ARYamaNaviActivity::class.java)
        // SINGLE_TOP reuses the activity if it is already on top, delivering the link to it
        // instead of stacking a copy.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.data = Uri.parse("https://app.example/yama.html?image=https://app.example/images/Fuji_l.jpg")
        context.startActivity(intent)
        return true
    }

    private fun onSettingsMenuItem(it: MenuItem): Boolean {
        if (!onActivityF) {
            changeFragment(SettingsPopupFragment(), "SETTING")
            // Set only when the fragment really changes, so onBackStackChanged sends the close
            // notification only for a real opening.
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

    private var settingsF = false

    private fun onNowButtonTapped(view: View?) {
        // Same reset as the dialogs' neutral button, plus a short vibration.
        if (onActivityF) return
        arYama?.resetTime()
        binding.zoomSlider.values = listOf(50.0f)
        binding.resetButton.visibility = View.INVISIBLE
        binding.zoomOutButton.visibility = View.INVISIBLE
        binding.connectButton.visibility = View.INVISIBLE
        binding.modeButton.visibility = View.INVISIBLE
        binding.trackButton.visibility = View.INVISIBLE
        shareData.setTimeChanged(false)
        stopTimeAnime()
        vibrate(5)
    }

    private fun onDetailLabelTapped(view: View) {
        onButtonTapped(view)
    }

    private fun onSearchButtonTapped(view: View) {
        if (onActivityF) return
        changeFragment(ExListFragment(), "LIST")
    }

    private fun onShotButtonTapped(view: View) {
        if ((requireActivity() as ARYamaNaviActivity).checkWriteStoragePermission()) onButtonTapped(view)
    }


    private fun onShotButtonLongTapped(view: View): Boolean {
        // Returning false when permission is missing leaves the long press unconsumed.
        return if ((requireActivity() as ARYamaNaviActivity).checkWriteStoragePermission()) onButtonLongTapped(view)
        else false
    }

    private fun onRotateButtonTapped(view: View) {
        // The old view is removed first so only one camera view sits in the frame.
        removeCamera()
        val matrix = Matrix()
        matrix.postRotate(-90F)
        // Requires a photo bitmap; rotating by -90 swaps its size, e.g. 4000x3000 becomes
        // 3000x4000.
        cameraPhotoBmp = Bitmap.createBitmap(cameraPhotoBmp!!, 0, 0, cameraPhotoBmp!!.width, cameraPhotoBmp!!.height, matrix, true)
        Logger.logWarning("frameLayoutChilds:" + binding.frameLayout.childCount)
        cameraView = GLCameraSurfaceView(requireContext(), cameraPhotoBmp!!, screenRotation, cameraPhotoFov)
        // Index 0 places the camera view beneath the frame's other children.
        binding.frameLayout.addView(cameraView, 0)
        Logger.logWarning("frameLayoutChilds:" + binding.frameLayout.childCount)
        binding.mainSurface.setCameraView(cameraView)
    }
}
