package com.vallaza.ARYamaNavi

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import binding.CameraScreenBinding
import camera.FieldOfViewDegrees
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class ARYamaNaviFragment : Fragment() {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    internal var _binding: CameraScreenBinding? = null
    private var locality: String? = null
    internal var arYama : ARYama? = null
    internal var cameraView: GLCameraSurfaceView? = null
    private var imageSaver : ImageSaver? = null
    private fun resumeIntent(intent: Intent){
        val mainactivity = requireActivity() as ARYamaNaviActivity
        intent.getStringExtra(AlarmReceiver.contentKey)?.let {
            DebugLog.logVerbose("INTENT:create:" + intent.getStringExtra(AlarmReceiver.contentKey))
            DebugLog.logVerbose("INTENT:class :" + intent.getStringExtra(AlarmReceiver.classKey))
            DebugLog.logVerbose("INTENT:object:" + intent.getStringExtra(AlarmReceiver.objectKey))
            mainactivity.setNotificationCpp( "LocalNotification", arrayOf(
                AlarmReceiver.classKey, intent.getStringExtra(AlarmReceiver.classKey),
                AlarmReceiver.objectKey, intent.getStringExtra(AlarmReceiver.objectKey)
            ))
        }
            try {
                var intentString: String? = intent.dataString
                if (intent.action == Intent.ACTION_SEND) {
                    var dataString = intent?.extras?.getString(Intent.EXTRA_TEXT)

                    var dataSubject = intent?.extras?.getString(Intent.EXTRA_SUBJECT)
                    dataString?.let {
                        // Follow the shared link one hop only to read its redirect target
                        val uri = URL(it)
                        val connection = uri.openConnection() as HttpURLConnection
                        try {
                            connection.requestMethod = "GET"
                            connection.instanceFollowRedirects = false
                            connection.connect()
                            dataString = connection.getHeaderField("location")
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(dataString!!)
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } finally {
                            connection.disconnect()
                        }

                        // The last path segment "data=...!..." holds either a place id (1s0x...:...) or 3d/4d coordinates
                        try {
                            val dataSegment = Uri.parse(dataString).pathSegments.last()
                            if (dataSegment.startsWith("data=")) {
                                val place = dataSegment.split("!")
                                if (place.last().startsWith("1s0x")) {
                                    val cid =
                                        place.last().split(":").last()
                                    val placeConnection =
                                        URL("https://maps.googleapis.com/maps/api/place/details/json?cid=$cid&key=YOUR_PLACES_API_KEY").openConnection() as HttpURLConnection
                                    val json = Json {
                                        isLenient = true
                                        ignoreUnknownKeys = true
                                    }
                                    val jsonData =
                                        json.decodeFromStream<JsonData>(placeConnection.inputStream)

                                    intentString =
                                        "geo:" + jsonData.result.geometry.location.lat + "," + jsonData.result.geometry.location.lng
                                    dataSubject?.let {
                                        intentString += "(" + dataSubject + ")"
                                    }
                                } else {
                                    val lat = place.lastOrNull { segment -> segment.startsWith("3d") }
                                        ?.substring(2)
                                    val lng = place.lastOrNull { segment -> segment.startsWith("4d") }
                                        ?.substring(2)
                                    if (lat != null && lng != null) {
                                        intentString = "geo:$lat,$lng"
                                        dataSubject?.let {
                                            intentString += "($dataSubject)"
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(dataString.toString())
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } finally {
                            connection.disconnect()
                        }
                        if (intentString == null) {
                            val dlg = AlertDialog.Builder(requireContext(), R.style.Theme_OkCancelDialog)
                                .setMessage(requireContext().getString(R.string.cannot_parse_location))
                                .setPositiveButton(requireContext().getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                                }
                                    .create()
                            val handler = android.os.Handler(Looper.getMainLooper())
                            handler.postDelayed({ dlg.show() }, 100)
                        }
                    }
                }
                intentString?.let {
                    if (!it.startsWith("geo:") && !it.startsWith("https:")) return@let
                    val uri = Uri.parse(
                        if (it.startsWith("geo:") && !it.startsWith("geo://"))
                            "geo://" + it.substring(4)
                        else
                            it
                    )
                    var file = uri.host.toString()
                    if (uri.path.toString().contains("@")) {
                        file = uri.path.toString().split("@")[1]
                    }
                    var intentLatLng = uri.getQueryParameter("ll")?.toString() ?: file
                    intentLatLng.split(",", "(").let { latlng ->
                        if (latlng.size < 2) return@let
                        val location = Location("----")

                        location.latitude = latlng[0].toDouble()
                        location.longitude = latlng[1].toDouble()
                        location.altitude = uri.getQueryParameter("alt")?.toDouble() ?: 0.0
                        locality = ""
                        if (latlng.size >= 3 && latlng[2].endsWith(")"))
                            locality = latlng[2].dropLast(1)
                        locality = uri.getQueryParameter("pn") ?: locality
                        newIntentCpp()
                        arYama?.setIntentLocation(location, locality)
                    }
                    if (uri.getQueryParameter("image") != null) {
                        val splitter = uri.getQueryParameter("image")!!.split(",")
                        if (splitter.isEmpty())
                            return@let
                        val intentImageURI = Uri.parse(splitter[0])
                        if (intentImageURI == null)
                            return@let

                        rotz1 = if (splitter.size >= 2) splitter[1].toFloat() else 0f
                        rotx = if (splitter.size >= 3) splitter[2].toFloat() else 0f
                        rotz0 = if (splitter.size >= 4) splitter[3].toFloat() else 0f
                        dcompassX = if (splitter.size >= 5) splitter[4].toFloat() else 0f

                        newIntentCpp()
                        runBlocking(Dispatchers.IO) {
                            openPhotoUri(intentImageURI)
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        try {
            intent.extras?.get(Intent.EXTRA_STREAM)?.let{
                val uri = Uri.parse(it.toString())
                uri?.let{
                    newIntentCpp()
                    openPhotoUri(uri)
                }
            }
        } catch (e: Exception) {
            DebugLog.logWarning("imageURI:error:" + e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    fun resumePhotoView() {
        try {
            if (Companion.checkDoubleWidth()) {
                openSphereCpp()
                set360PhotoRotZXZCpp(
                    rotz1 * Math.PI.toFloat() / 180f,
                    rotx * Math.PI.toFloat() / 180f,
                    rotz0 * Math.PI.toFloat() / 180f,
                    dcompassX * Math.PI.toFloat() / 180f
                )

                Companion.hideFader()
            } else {
                openPhotoCpp()
                cameraView = GLCameraSurfaceView(requireContext(), cameraPhotoBmp!!, screenRotation, cameraPhotoFov)
                binding.bottomLayout.addView(cameraView, 0)
                binding.mainSurface.setCameraView(cameraView)
                cameraHidden = false
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AlertDialog.Builder(requireContext(), R.style.Theme_OkCancelDialog).setTitle("Error")
                .setMessage(e.toString())
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                }.create().show()
            openPhotoCpp()
            Companion.hideFader()
        }
    }

    fun saveComposeImage(bmp: Bitmap,
                                 makerData: Array<HashMap<String, Any>>?,
                                 byteOrder: ByteOrder,
                                 openExif: Boolean,
                                 sensorOrientation: Int): ImageSaver {
        return ImageSaver(bmp, requireContext(), openExif).also {
            it.e { exifHelper ->
                makerData?.let {
                    val exifTagHelper = ExifTagHelper()
                    exifTagHelper.restoreAttributes(
                        exifHelper, it, byteOrder
                    )
                }
                exifHelper.setLatLong(
                    LocationManager.currentLocation.latitude,
                    LocationManager.currentLocation.longitude
                )
                exifHelper.setAltitude(LocationManager.currentLocation.altitude)
                exifHelper.Y()
                val rotList = arrayOf(
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_NORMAL,
                    ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_ROTATE_180,
                    ExifInterface.ORIENTATION_ROTATE_90
                )
                exifHelper.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    rotList[sensorOrientation].toString()
                )
                exifHelper.setAttribute(ExifInterface.TAG_MAKE, "ARYamaNavi")
                exifHelper.setAttribute(ExifInterface.TAG_MAKER_NOTE, "[2858944433,$makerNote1]")
                exifHelper.setAttribute(ExifInterface.TAG_USER_COMMENT, "ARYamaNavi\n[2858944433,$makerNote1]")
            }
        }
    }

    fun saveOriginalImage(update: ((Bitmap) -> Unit)?) {
        val bmp = cameraPhotoBmp ?: return
        // Rotation is taken when the save is requested, not when it runs
        val rot = devicerot
        scope.launch(Dispatchers.IO) {
            saveMutex.lock()
            ImageSaver(bmp, requireContext(),false).also {
                it.e { exif ->
                    exif.setLatLong(
                        LocationManager.currentLocation.latitude,
                        LocationManager.currentLocation.longitude
                    )
                    exif.setAltitude(LocationManager.currentLocation.altitude)
                    exif.Y()
                    DebugLog.logWarning("drot:" + rot + " " + exif.t())
                    when (rot) {
                        1 -> exif.rotate(270)
                        -1 -> exif.rotate(90)
                        2 -> exif.rotate(180)
                        -2 -> exif.rotate(180)
                        else -> exif.rotate(0)
                    }
                    exif.setAttribute(ExifInterface.TAG_MAKE, "ARYamaNavi")
                    exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, "[2858944432,$makerNote1]")
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "ARYamaNavi\n[2858944432,$makerNote1]")
                }
                it.c()
                saveMutex.unlock()
                imageSaver = it
                update?.invoke(bmp)
            }
        }
    }
    class PointOffset(x: Float, y: Float, j: Float, k: Float) {
        val point: PointF = PointF(x, y)
        var offset: FloatPair = FloatPair(j, k)
    }
    class FloatPair(j: Float, k: Float) {
        var x: Float = j
        var y: Float = k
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
        kAdjustCompass
    }
    private fun setFov() {
        val fov = cameraView?.fieldOfView ?:  FieldOfViewDegrees(
            1.16,
            1.16
        )
        setFovCpp(fov.h.toFloat(), fov.v.toFloat())
    }

    companion object {
        internal var rotx = 0f
        internal var rotz0 = 0f
        internal var rotz1 = 0f

        internal var dcompassX = 0f
        internal var screenRotation = 90
        internal var devicerot = 0
        private var cameraHidden: Boolean = true
        private var cameraPhotoFov = 1.16

        internal var cameraPhotoBmp: Bitmap? = null
        private var makerNote1 = ""
        internal var saveMutex = Mutex()
        var instance: ARYamaNaviFragment? = null
    }
    fun setFilterSliderValue(value : Float){
        ARYamaNaviFragment.instance?.view?.post {
            _binding?.apply {
                zoomSlider?.values = listOf(value)
            }
        }
    }
}
