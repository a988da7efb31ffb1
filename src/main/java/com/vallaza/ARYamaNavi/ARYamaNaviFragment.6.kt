package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.hardware.GeomagneticField
import android.hardware.display.DisplayManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import databinding.CameraScreenBinding
import geometry.Quaternion
import geometry.Vector3
import geometryutil.X
import geometryutil.angleToRadian
import geometryutil.rotate
import geometryutil.times
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ARYamaNaviFragment : Fragment() {

    class PointOffset(f1: Float, f2: Float, f3: Float, f4: Float) {
        val point = PointF(f1, f2)
        var offset = FloatPair(f3, f4)
    }

    class FloatPair(var x: Float, var y: Float)

    /**
     * Declaration order is relied on: ordinals below kResetFilter index filterValues.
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

    private var _binding: CameraScreenBinding? = null
    var arYama: ARYama? = null
    var cameraView: GLCameraSurfaceView? = null
    private var onActivityF = false

    /**
     * Holds a FilterType ordinal.
     */
    private var filterType = 0
    private lateinit var filterValues: Array<MutableList<Float>>
    private var filterBase = 0
    private lateinit var filterDefaultValues: Array<MutableList<Float>>

    private fun openPhotoUri(uri: Uri) {
        // The old bitmap is released first; if loading fails it stays null and the close-photo
        // branch below runs.
        cameraPhotoBmp?.recycle()
        cameraPhotoBmp = null
        try {
            openInputStream(uri)?.let { inputStream ->

                val exif = ExifInterface(inputStream)
                exifHash = ExifTagHelper().getAttributeMaps(exif)
                byteOrder = ExifTagHelper().getByteOrder(exif)
                inputStream.close()

                // A second stream is needed because ExifInterface has consumed the first one,
                // which is already closed; decodeStream must start at byte 0.
                val inputStream2 = openInputStream(uri)

                exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)?.let {
                    if (it.toDouble() != 0.0) {
                        // Horizontal field of view in radians from the 35 mm equivalent focal
                        // length, on an 8.75 half-width basis; 26 mm gives 2·atan(17.5/26) ≈ 1.18.
                        // A zero or missing tag keeps the previous cameraPhotoFov.
                        cameraPhotoFov = 2 * atan(2.0 * 8.75 / it.toDouble())
                    }
                }

                (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME))?.let {
                    // This is the EXIF date layout, parsed in the device's default time zone.
                    // setTime takes seconds, so milliseconds are divided by 1000.
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(it)?.let {
                        arYama?.setTime(it.time.toDouble() / 1000)
                    }
                }

                cameraPhotoBmp = BitmapFactory.decodeStream(inputStream2)
                // Screen tilt in radians for each EXIF orientation value
                val orientationTable = floatArrayOf(
                    1.5707964f, 1.5707964f, 1.5707964f, -1.5707964f, -1.5707964f, 3.1415927f, 0f, 0f, 3.1415927f
                )
                // Clamped to 0..8 so both nine-entry tables can be indexed safely; a missing tag
                // counts as 1. For example, 6 selects a 90° turn and 3 selects 180°.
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

                screenRotation = getScreenRotation()

                val photoLocation = exif.latLong?.let {
                    DebugLog.logVerbose("GPS:" + it[0] + ", " + it[1] + ", " + exif.getAltitude(0.0))
                    val location = Location(null as String?)
                    location.latitude = it[0]
                    location.longitude = it[1]

                    val useAltitude = if (exif.hasAttribute(ExifInterface.TAG_GPS_ALTITUDE)) {
                        location.altitude = exif.getAltitude(0.0)
                        true
                    } else {
                        false
                    }

                    arYama?.setPhotoLocation(location, useAltitude)
                    location
                } ?: run {
                    // With no GPS, photoLocation is null and a dialog offering the map is shown
                    // one second later on the main looper.
                    val alertDialog = AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_Dialog_Alert)
                        .i(requireContext().getString(R.string.photo_gps_not_found))
                        .q(requireContext().getString(android.R.string.ok)) { _, _ -> }
                        .d(false)
                        .l(requireContext().getString(R.string.map_button)) { dialog: DialogInterface?, which: Int -> onMapButtonTapped(null)
                        }
                        .a()
                    Handler(Looper.getMainLooper()).postDelayed({ alertDialog.show() }, 1000)
                    null
                }

                // Bearing in degrees, 0 when the tag is missing. A magnetic ("M") bearing becomes
                // true north by adding declination, which needs GPS, so it stays magnetic without
                // a location.
                var direction = exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, .0).toFloat()
                if (exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF) == "M" && photoLocation != null) {
                    val geom = GeomagneticField(
                        photoLocation.latitude.toFloat(),
                        photoLocation.longitude.toFloat(),
                        photoLocation.altitude.toFloat(),
                        Date().time
                    )
                    direction += geom.declination
                }

                // Default orientation: a turn about Y by the bearing after a -90° tilt about X.
                // The maker-note branches below may replace it.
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
                        // Everything from the first '[' must decode as a JSON array of exactly
                        // five doubles; any other text is ignored and leaves qx unchanged.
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
                            // Any five-element array reaches the assignment below, so a first
                            // value matching neither code sets qx to a plain Quaternion().
                            // Elements 2–4 are passed before element 1.
                            var quaternion = Quaternion()
                            if (address == 2858944432L) {
                                quaternion =
                                    Quaternion(
                                        value[2].toFloat(),
                                        value[3].toFloat(),
                                        value[4].toFloat(),
                                        value[1].toFloat()
                                    )
                                makeByARYamaNavi = true
                            }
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
                                    .t(R.string.need_correct_gyro_title)
                                    .h(R.string.need_correct_gyro)
                                    .p(android.R.string.ok) { _, _ -> }
                                    .a()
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

                    // The Apple maker note is read only when no ARYamaNavi array was accepted
                    // above.
                    if (!makeByARYamaNavi) {
                        val exifString = exif.getAttributeBytes(ExifInterface.TAG_MAKER_NOTE)
                        if (make == "Apple" && exifString != null) {
                            // Look up entry tag 8 in the maker note and read three floats at its data offset
                            var ds1ByteIndex = 14
                            // ByteBuffer reads big-endian at the given offset. The entry count is
                            // at byte 14, and the 12-byte entries start at 16 with the tag first.
                            // A negative count skips the loop.
                            val tag0x2004count =
                                ByteBuffer.wrap(exifString, ds1ByteIndex, 2).short
                            for (i3 in 0 until tag0x2004count) {
                                ds1ByteIndex = 16 + i3 * 12
                                if (ByteBuffer.wrap(exifString, ds1ByteIndex, 2).short == 8.toShort()) {
                                    // The value offset sits 8 bytes into the entry (16 + 8). An
                                    // offset past the array throws, and the catch below keeps the
                                    // current qx.
                                    ds1ByteIndex = 24 + i3 * 12
                                    val tag8offset = ByteBuffer.wrap(exifString, ds1ByteIndex, 4).int
                                    val z = getAttributeFloat(exifString, tag8offset)
                                    val x = getAttributeFloat(exifString, tag8offset + 8)
                                    val y = getAttributeFloat(exifString, tag8offset + 16)
                                    val from = Vector3(0f, 0f, -1f)
                                    val to = Vector3(z, x, y)
                                    var rawRotation = orientationTable[orientation]
                                    // Only unrotated photos (orientation 0 or 1) derive the roll
                                    // from the vector itself. For example, an angle of -1.40 is
                                    // about 2.97 from π/2, which is past the threshold, so
                                    // -1.40/1.5708 rounds to -1 and the roll is -π/2. Angles near
                                    // π/2 keep the table value.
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
                                    val rawYAMA =
                                        Quaternion().rotate(from, to) * Quaternion().rotate(
                                            angleToRadian(direction) - rawRotation,
                                            Vector3(0f, 0f, 1f)
                                        )
                                    // The roll removed inside rawYAMA is applied again on the
                                    // outside, so only the bearing part is measured relative to
                                    // that roll.
                                    qx = Quaternion().rotate(
                                        rawRotation,
                                        Vector3(0f, 0f, 1f)
                                    ) * rawYAMA
                                    // Only the first entry with tag 8 is used.
                                    break
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Maker-note failures are recorded silently and the photo still loads with the
                    // current qx.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                // Screen rotation is in degrees and is taken out about Z before the quaternion
                // goes to native code in w, x, y, z order.
                val qPhoto =
                    Quaternion().rotate(-angleToRadian(screenRotation), Vector3(0f, 0f, 1f)) * qx
                setPhotoQuatCpp(qPhoto.w, qPhoto.x, qPhoto.y, qPhoto.z)
                inputStream2?.close()
            }
        } catch (e: Exception) {
            // No rethrow, so the bitmap check below still runs after a failure.
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // With a bitmap, native code is told the photo loaded unless checkDoubleWidth() returns
        // true. Without one, the photo is closed and the time set from EXIF is reset.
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

        // Cleared on every path before the view resumes.
        onActivityF = false
        showFader()
        resumePhotoView()
        arYama?.onResume()
        onResumeCpp()
    }

    private fun presetScreen() {
        DebugLog.logWarning("LifeCycle setScreen")
        val rotation: Int
        val outsize: Point
        // API 34+ takes the size from the current window bounds; older versions take it from the
        // default display metrics. The rotation is the display's rotation constant.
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

    internal fun removeCamera() {
        // The surface view drops its reference before the view leaves the layout.
        _binding?.mainSurfaceView?.cameraView = null
        _binding?.cameraLayout?.removeView(cameraView)
        cameraView = null
    }

    private fun resetAllFilter() {
        // Indices below kResetFilter are slider filters that index filterValues; the current
        // filter's values go to the slider first.
        if (filterType < FilterType.kResetFilter.ordinal) {
            _binding?.rangeSlider?.values = filterValues[filterType]
        }
        for (i in 0 until FilterType.kResetFilter.ordinal) {
            // The default list object itself is stored, not a copy.
            filterValues[i] = filterDefaultValues[i]
            changeFilterTypeCpp(i)
            // One value drives only the right thumb; two values set the left and then the right
            // thumb.
            if (filterValues[i].size == 1) {
                rightSliderChangeCpp(filterValues[i][0])
            }
            else {
                leftSliderChangeCpp(filterValues[i][0])
                rightSliderChangeCpp(filterValues[i][1])
            }
        }
        // The loop left native code on the last index, so the base filter is selected again.
        changeFilterType(filterBase)
    }

    internal fun resumeCameraViewDelayed(fragment: ARYamaNaviFragment ) {
        // While paused no view is created; the event is recorded now and again 60 s (60·1000 ms)
        // later.
        if (pauseF) {
            FirebaseCrashlytics.getInstance().log("create camera in pause")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("create camera in pause"))
            Handler(Looper.getMainLooper()).postDelayed({
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("create camera in pause resume"))
            }, 60 * 1000)
        } else {
            fragment.context?.let { fragment.requireContext() }?.let {
                val view = GLCameraSurfaceView(it)
                fragment.cameraView = view
                // Index 0 places the camera behind the other children of cameraLayout.
                fragment._binding?.cameraLayout?.addView(view, 0)
                fragment._binding?.mainSurfaceView?.cameraView = fragment.cameraView
                if (cameraPreview) {
                    fragment.cameraView?.play()
                }
                // A hidden camera is paused right after creation, even if preview just started.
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

    /**
     * Shared by every fragment instance, so the values survive recreation.
     */
    companion object {
        private var cameraPreview = false
        var pauseF = false
        private var cameraHidden = true
        /**
         * Degrees; converted with angleToRadian.
         */
        var screenRotation = 90
        /**
         * Radians, replaced when a photo carries a 35 mm focal length.
         */
        private var cameraPhotoFov = 1.16
        private var qx = Quaternion()
        private var exifHash: Array<HashMap<String, Any>>? = null
        private var cameraPhotoBmp: Bitmap? = null
        private var byteOrder: ByteOrder? = null
    }
}
