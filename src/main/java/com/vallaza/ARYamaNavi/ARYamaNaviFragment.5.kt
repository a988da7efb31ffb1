package com.vallaza.ARYamaNavi

import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import app.binding.NaviBinding
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.RangeSlider
import com.vallaza.ARYamaNavi.DebugLog
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ARYamaNaviFragment : Fragment() {

    /**
     * Pairs a fixed point with an offset that can be replaced later; only the offset is mutable.
     */
    class PointOffset(x: Float, y: Float, offx: Float, offy: Float) {
        val point = PointF(x, y)
        var offset = FloatPair(offx, offy)
    }

    private var _binding: NaviBinding? = null

    private var arYama: ARYama? = null

    private var mFwdHandler: Handler? = null
    private var mRevHandler: Handler? = null
    private var onActivityF = false

    private fun onTimeButtonTappedLambda146Lambda145Lambda144(
        this2: ARYamaNaviFragment,
        dialog1: DialogInterface?
    ) {
        // Clears the flag when the dialog closes, so the next time-button tap is handled again.
        this2.onActivityF = false
    }

    // filter type
    enum class FilterType() {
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
    private var filterBase = 0
    /**
     * One entry per FilterType ordinal, holding that filter's last slider values.
     */
    private lateinit var filterValues: Array<List<Float>>
    private var repeatCount = 0

    private var mRevAction: Runnable? = null
    private var mFwdAction: Runnable? = null

    private fun onViewCreatedLambda18(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda19(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda20(this2: ARYamaNaviFragment, view1: View) {
        this2.onRotateButtonTapped(view1)
    }

    private fun onViewCreatedLambda21(this2: ARYamaNaviFragment, view1: View) {
        this2.onMenuButtonTapped(view1)
    }

    private fun onViewCreatedLambda22(this2: ARYamaNaviFragment, view1: View) {
        this2.onSearchButtonTapped(view1)
    }

    private fun onViewCreatedLambda23(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda24(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda25(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onViewCreatedLambda26(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda27(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda28(this2: ARYamaNaviFragment, view1: View) {
        this2.onDetailLabelTapped(view1)
    }

    private fun onViewCreatedLambda29(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onViewCreatedLambda30(this2: ARYamaNaviFragment, view1: View) {
        this2.onDateButtonTapped(view1)
    }

    private fun onViewCreatedLambda31(this2: ARYamaNaviFragment, view1: View) {
        this2.onTimeButtonTapped(view1)
    }

    private fun onViewCreatedLambda32(this2: ARYamaNaviFragment, view1: View) {
        this2.onNowButtonTapped(view1)
    }

    private fun onViewCreatedLambda33(this2: ARYamaNaviFragment, v: View, motionEvent: MotionEvent?): Boolean {
        // Press-and-hold stepping backwards. The handler is non-null only while a press is live,
        // and UP or leaving the view ends it.
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                this2.repeatCount = 0
                // Guards against posting the repeating action twice if a second DOWN arrives while
                // a press is live.
                if (this2.mRevHandler == null) {
                    this2.mRevHandler = Handler()
                    this2.mRevHandler!!.post(this2.mRevAction!!)
                }
                this2.stopTimeAnime()
            }
            MotionEvent.ACTION_UP -> {
                // A null handler means the press was already cancelled by moving off the button,
                // so this release does nothing.
                this2.mRevHandler?.let {
                    this2.mRevHandler?.removeCallbacks(this2.mRevAction!!)
                    this2.mRevHandler = null
                    // A release after at most one repeat counts as a tap and steps once. The
                    // vibration only fires when no repeat ran at all.
                    if (this2.repeatCount <= 1) {
                        if (this2.repeatCount == 0) {
                            this2.vibrate(5)
                        }
                        this2.revButtonTappedCpp()
                    }
                    this2.revButtonCanceledCpp()
                    this2.startTimeAnime()
                    // Resets the manual time offset so the resumed animation starts from zero.
                    this2.arYama?.timeDelta = 0.0
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // The rect is in parent coordinates while event x and y are view-local, so left
                // and top are added before the test.
                val rc = Rect(v.left, v.top, v.right, v.bottom)
                if (!rc.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())) {
                    this2.mRevHandler?.let {
                        this2.mRevHandler?.removeCallbacks(this2.mRevAction!!)
                        this2.mRevHandler = null
                        this2.revButtonCanceledCpp()
                        this2.startTimeAnime()
                        this2.arYama?.timeDelta = 0.0
                    }
                }
            }
        }
        // Returning false lets the view's own touch and click handling still run.
        return false;
    }

    private fun onViewCreatedLambda34(this2: ARYamaNaviFragment, v: View, motionEvent: MotionEvent?): Boolean {
        // Mirror of the reverse handler, using the forward handler, action and native calls.
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                this2.repeatCount = 0
                if (this2.mFwdHandler == null) {
                    this2.mFwdHandler = Handler()
                    this2.mFwdHandler!!.post(this2.mFwdAction!!)
                }
                this2.stopTimeAnime()
            }
            MotionEvent.ACTION_UP -> {
                this2.mFwdHandler?.let {
                    this2.mFwdHandler?.removeCallbacks(this2.mFwdAction!!)
                    this2.mFwdHandler = null
                    if (this2.repeatCount <= 1) {
                        if (this2.repeatCount == 0) {
                            this2.vibrate(5)
                        }
                        this2.fwdButtonTappedCpp()
                    }
                    this2.fwdButtonCanceledCpp()
                    this2.startTimeAnime()
                    this2.arYama?.timeDelta = 0.0
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val rc = Rect(v.left, v.top, v.right, v.bottom)
                if (!rc.contains(v.left + motionEvent.x.toInt(), v.top + motionEvent.y.toInt())) {
                    this2.mFwdHandler?.let {
                        this2.mFwdHandler?.removeCallbacks(this2.mFwdAction!!)
                        this2.mFwdHandler = null
                        this2.fwdButtonCanceledCpp()
                        this2.startTimeAnime()
                        this2.arYama?.timeDelta = 0.0
                    }
                }
            }

        }
        return false;
    }

    private fun onViewCreatedLambda35(this2: ARYamaNaviFragment, view1: View) {
        this2.onAltLabelTapped()
    }

    private fun onViewCreatedLambda36(view1: View) {
        view1.visibility = View.INVISIBLE
    }

    private fun onViewCreatedLambda39(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda40(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda41(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onButtonLongTapped(view1);
    }

    private fun onViewCreatedLambda42(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
    }

    private fun onViewCreatedLambda43(this2: ARYamaNaviFragment, view1: View) {
        this2.onThumbnailButtonTapped(view1)
    }


    /**
     * The sweep runs only while the finger is down. Returning false leaves the click and
     * long-click on the same view working.
     */
    private fun onViewCreatedLambda44(this2: ARYamaNaviFragment, v: View, event: MotionEvent): Boolean {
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

    private fun onViewCreatedLambda45(this2: ARYamaNaviFragment, view1: View) {
        this2.onShotButtonTapped(view1)
    }

    private fun onViewCreatedLambda46(this2: ARYamaNaviFragment, view1: View): Boolean {
        return this2.onShotButtonLongTapped(view1);
    }

    private fun onViewCreatedLambda47(this2: ARYamaNaviFragment, view1: View) {
        this2.onActivityButtonTapped(view1)
    }

    private fun onViewCreatedLambda48(this2: ARYamaNaviFragment, view1: View) {
        this2.onCloseButtonTapped(view1)
    }

    private fun onViewCreatedLambda49(this2: ARYamaNaviFragment, view1: View) {
        // Re-applies the base filter after the tap so the filter slider matches it.
        this2.onButtonTapped(view1)
        this2.changeFilterType(this2.filterBase)
    }

    private fun onViewCreatedLambda50(this2: ARYamaNaviFragment, view1: View) {
        this2.onButtonTapped(view1)
        this2.changeFilterType(this2.filterBase)
    }

    private fun onViewCreatedLambda51(
        this2: ARYamaNaviFragment,
        group: MaterialButtonToggleGroup,
        checkedId: Int,
        isChecked: Boolean
    ) {
        // The toggle group also reports the button that became unchecked, and those events are
        // ignored.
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

    private fun onViewCreatedLambda52(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        // Any touch event selects the segment, and returning true consumes it so the button's own
        // handling is skipped.
        this2.changeScaleSegmentCpp(0)
        return true
    }

    private fun onViewCreatedLambda53(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        this2.changeScaleSegmentCpp(1)
        return true
    }

    private fun onViewCreatedLambda54(this2: ARYamaNaviFragment, v: View, ev: MotionEvent?): Boolean {
        this2.changeScaleSegmentCpp(2)
        return true
    }

    private fun onViewCreatedLambda55(this2: ARYamaNaviFragment, view1: View) {
        this2.onFilterButtonTapped(view1)
    }

    private fun onViewCreatedLambda57(
        this2: ARYamaNaviFragment,
        sharedPref: SharedPreferences,
        slider: RangeSlider,
        value: Float,
        fromUser: Boolean
    ) {
        DebugLog.logWarning("${value} ${fromUser} ${slider.activeThumbIndex}")
        // Two thumbs set a range, left and right. A single thumb sets one value, which is also
        // persisted.
        if (slider.values.size > 1) {
            if (slider.activeThumbIndex == 0) {
                this2.leftSliderChangeCpp(value)
            } else {
                this2.rightSliderChangeCpp(value)
            }
        } else {
            this2.rightSliderChangeCpp(value)
            val editor = sharedPref.edit()
            // Only the AR-delay and field-of-view settings are saved. Other single-value filters
            // still write an empty edit.
            if (this2.filterType == FilterType.kAdjustARDelay.ordinal) {
                editor.putFloat("sliderARDelay", value)
            }
            if (this2.filterType == FilterType.kAdjustFieldOfView.ordinal) {
                editor.putFloat("sliderFoV", value)
            }
            // apply() writes asynchronously and never blocks this callback.
            editor.apply()
        }
        // Stores every thumb value under the current filter's ordinal so switching back restores
        // them.
        this2.filterValues!![this2.filterType] = slider.values
    }

    private fun onViewCreatedLambda66(this2: ARYamaNaviFragment) {
        // Centres the slider before the listener is added, so this reset does not trigger manual
        // mode.
        this2._binding?.zoomSlider?.values = listOf(50.0f)

        this2._binding?.zoomSlider?.addOnChangeListener { rangeSlider, value, fromUser ->
            onViewCreatedLambda66Lambda65(this2, rangeSlider, value, fromUser)
        }
    }

    // Cubic mapping of the slider offset from its centre to a time delta
    private fun onViewCreatedLambda66Lambda65(
        this2: ARYamaNaviFragment,
        rangeSlider: RangeSlider,
        value: Float,
        fromUser: Boolean
    ) {
        // The centre value 50 maps to zero. The cube keeps the sign and stays fine near the centre
        // but grows fast: 60 gives 10³ × 0.002 = 2.0, 40 gives -2.0, and 100 gives 250.
        val v = (value - 50.0f).toDouble()
        this2.arYama?.timeDelta = v * v * v * 0.002
        this2._binding?.resetButton?.visibility = View.VISIBLE
        this2._binding?.zoomOutButton?.visibility = View.VISIBLE
        this2._binding?.connectButton?.visibility = View.VISIBLE
        this2._binding?.modeButton?.visibility = View.VISIBLE
        this2._binding?.playButton?.visibility = View.VISIBLE
        // Any slider change, including 50, switches to manual mode and shows the extra buttons.
        this2.shareData.setManualMode(true)
    }

    @Throws(IOException::class)
    private fun openInputStream(uri: Uri): InputStream? {
        var input: InputStream?
        if (uri.scheme == "https") {
            var url = URL(uri.toString())
            var httpConn: HttpURLConnection? = url.openConnection() as HttpURLConnection
            httpConn!!.doInput = true
            httpConn!!.connect()
            input = httpConn!!.inputStream
        } else {
            // requireActivity() throws if the fragment is detached instead of returning null.
            val resolver = requireActivity()!!.contentResolver
            input = resolver?.openInputStream(uri)
        }
        return input
    }
}
