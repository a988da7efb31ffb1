package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.WindowInsets
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.D_2
import androidx.appcompat.widget.f_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import geometry.Quaternion
import geometry.Vector3
import com.vallaza.ARYamaNavi.AppRater
import rotation.AngleMath
import rotation.QuaternionMath

class ARYamaNaviFragment: Fragment() {
    private lateinit var arYama: ARYama

    private var filterType = 0
    private var filterBase = 0

    /**
     * Sized to kAdjustARDelay.ordinal + 1 = 9 slots, one for each FilterType from kDensityFilter
     * through kAdjustARDelay. Reordering the enum changes which types get a slot.
     */
    private var filterValues = Array<List<Float>>(FilterType.kAdjustARDelay.ordinal + 1) { arrayListOf() }
    enum class FilterType {
        kDensityFilter, kElevationFilter, kDistanceFilter, kTimeSlider,
        kResetFilter, kOpenList, kOtherFilter, kAdjustFieldOfView,
        kAdjustARDelay, kCalibrateGyro,
        kAdjustCompass
    };

    // for share activity
    private lateinit var shareSheetActivity: ActivityResultLauncher<Intent>;

    /**
     * Every constraint and margin changed in one orientation is also set or UNSET in the other.
     * That way, switching back and forth any number of times gives the same layout.
     */
    fun layoutChange(orientation: Int) {
        DebugLog.logWarning("LifeCycle Fragment layoutChange")
        val metrics = resources.displayMetrics
        val dp = metrics.density
        val transparencyPlusButtons = requireView().findViewById<D_2>(R.id.transparencyPlusButton)
        val transparencyMinusButtons = requireView().findViewById<D_2>(R.id.transparencyMinusButton)
        val seekBarPlusMinus = requireView().findViewById<f_2>(R.id.seekBarPlusMinus)
        val timeSlider = requireView().findViewById<f_2>(R.id.timeSlider)
        val bottomLabels = requireView().findViewById<f_2>(R.id.bottomLabels)
        val bottomButtons = requireView().findViewById<f_2>(R.id.bottomButtons)
        val explainConstraint = requireView().findViewById<f_2>(R.id.explainConstraint)
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                DebugLog.logWarning("orientation landscape $orientation")
                // 3 buttons
                run {
                    val param = transparencyPlusButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    // Margins are in pixels, so dp values are scaled by density. For example,
                    // density 2.75 turns 24dp into 66 px.
                    param.marginEnd = (dp * 24).toInt()
                    // The params are assigned back after editing because setLayoutParams requests
                    // a new layout. Mutating the object alone would not.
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
                    param.bottomToTop = 2131362341
                    explainConstraint.layoutParams = param
                }

                // bottomButtons
                run {
                    val param = bottomButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.topToTop = 2131362202
                    param.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                    param.bottomToBottom = 2131362202
                    bottomButtons.layoutParams = param
                }
                val rotation: Int =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30+ the display can be null. It then falls back to 0
                        // (ROTATION_0), which aligns the buttons to the end.
                        requireActivity().display?.rotation ?: 0
                    } else {
                        requireActivity().windowManager.defaultDisplay.rotation
                    }
                // align bottomButtons to the end or to the start depending on the display rotation
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    run {
                        val param = bottomButtons.layoutParams as ConstraintLayout.LayoutParams
                        param.startToStart = ConstraintLayout.LayoutParams.UNSET
                        param.endToEnd = 2131362202
                        bottomButtons.layoutParams = param
                    }
                } else {
                    run {
                        val param = bottomButtons.layoutParams as ConstraintLayout.LayoutParams
                        param.startToStart = 2131362202
                        param.endToEnd = ConstraintLayout.LayoutParams.UNSET
                        bottomButtons.layoutParams = param
                    }
                }
                // rangeSlider
                binding.rangeSlider.layoutParams =
                    (binding.rangeSlider.layoutParams as ConstraintLayout.LayoutParams).apply {
                        marginStart = (48 * dp).toInt()
                        marginEnd = (48 * dp).toInt()
                    }
                // Below API 30 the compass and menu button margins are left as they were.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = requireActivity().windowManager.getCurrentWindowMetrics()
                    // Gets all excluding insets
                    val windowInsets = metrics.windowInsets
                    // Insets are taken ignoring visibility, so hidden status or navigation bars
                    // still count. The margins therefore don't jump when the bars show or hide.
                    val insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                                or WindowInsets.Type.displayCutout()
                    )

                    // The wider of the two side insets is used for both buttons, keeping them
                    // clear of a cutout or bar on either side. Example: left 0 px, right 126 px,
                    // density 3 gives 126 + 24 = 150 px.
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
                    param.bottomToTop = 2131362372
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
                    param.bottomToTop = 2131362372
                    explainConstraint.layoutParams = param
                }

                // bottomButtons
                run {
                    val param = bottomButtons!!.layoutParams as ConstraintLayout.LayoutParams
                    param.topToTop = ConstraintLayout.LayoutParams.UNSET
                    param.bottomToTop = 2131362341
                    param.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    param.startToStart = 2131362202
                    param.endToEnd = 2131362202
                    bottomButtons.layoutParams = param
                }

                // rangeSlider
                binding.run {
                    rangeSlider.layoutParams =
                        (rangeSlider.layoutParams as ConstraintLayout.LayoutParams).apply {
                            marginStart = 0
                            marginEnd = 0
                        }
                    // This resets the plain 8dp margins, replacing the inset-based margins set in
                    // landscape.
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
                // Any other value, such as ORIENTATION_UNDEFINED, leaves the current layout
                // untouched.
                DebugLog.logWarning("orientation else")
            }
        }
    }

    override fun onAttach(context:Context) {
        super.onAttach(context)
        DebugLog.logWarning("LifeCycle Fragment onAttach")
    }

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
                var convertQuat = QuaternionMath.rotate(
                    Quaternion(),
                    -AngleMath.screenRotationToAngle(
                        getScreenRotation()
                    ), Vector3(0f, 0f, 1f)
                )
                convertQuat = QuaternionMath.multiply(convertQuat, qx)
                setPhotoQuatCpp(convertQuat.w,
                    convertQuat.x, convertQuat.y, convertQuat.z)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.logWarning("LifeCycle Fragment onCreate")
        super.onCreate(savedInstanceState)
        FirebaseCrashlytics.getInstance().log("on create")

        Toaster(requireContext())

        savedInstanceState?.run {
            // Falls back to kDensityFilter (ordinal 0) when the bundle has no "filterType" key.
            filterType = getInt(
                "filterType",
                FilterType.kDensityFilter.ordinal
            )
            // filterBase always starts equal to the restored filterType.
            filterBase = filterType

            for (i in filterValues.indices) {
                // Slot i is restored from the float array saved under the key i.toString(), for
                // example "3" for kTimeSlider. A missing key leaves that slot as an empty list.
                getFloatArray(i.toString())?.run {
                    filterValues[i] = this.asList()
                }
            }
        }

        arYama = ARYama(this)

        initCpp()

        AppRater.with(requireContext())
            .setInstallDays(10)
            .setLaunchTimes(10)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .setOnClickButtonListener { which -> onRateButtonClicked(which) }
            .monitor()

        AppRater.showRateDialogIfMeetsConditions(requireActivity());

        createImagePicker()
        // registerForActivityResult has to be called before the fragment is started, which is why
        // this happens in onCreate.
        shareSheetActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleShareSheetResult(this, result)
        }

        parentFragmentManager.addOnBackStackChangedListener(BackStackListener(this))
    }

    companion object {
        /**
         * This is shared by all instances and outlives a recreated fragment.
         * onConfigurationChanged reads both fields to re-orient the photo.
         */
        var cameraPhotoBmp: Bitmap? = null
        var qx: Quaternion = Quaternion()
    }
}
