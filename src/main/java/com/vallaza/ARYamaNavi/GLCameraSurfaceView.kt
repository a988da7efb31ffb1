/*
 * Shows the back camera's preview, or a fixed bitmap, in a GLSurfaceView. Frames are drawn into
 * the SurfaceTexture owned by a GLCameraRenderer, and still photos come from the same camera
 * session. The camera constructor picks a camera, reads its field of view and sizes, installs the
 * renderer and calls initCamera; when the renderer reports its SurfaceTexture, a preview Surface
 * is built and a deferred camera start is retried. initializeCamera opens the device and a session
 * over the preview Surface and a YUV ImageReader, and play() then starts the repeating request,
 * whose callback sends frame times to native code and requests renders. photoRender issues one
 * still capture into the ImageReader, and onPause stops the session and quits both handler
 * threads. Skip counters, the field of view and the shutter sound live in the companion object, so
 * every instance shares them.
 */
package com.vallaza.ARYamaNavi

import geometry.FieldOfViewDegrees

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The three constructors set up the same two handler threads and preview callback. Only the
 * Context-only constructor opens a camera, and only the bitmap and Context-only constructors
 * install a renderer.
 */
class GLCameraSurfaceView : GLSurfaceView {
    /**
     * Layout-inflation constructor: it fetches the fragment, starts the threads and builds the
     * preview callback, but it sets no renderer and opens no camera.
     */
    constructor (context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // The view's context must be an ARYamaNaviActivity that already holds a fragment tagged
        // "MAIN"; otherwise one of the casts throws during construction.
        fragment = (this.context as ARYamaNaviActivity).supportFragmentManager.findFragmentByTag("MAIN") as ARYamaNaviFragment

        // ImageReader callbacks run on their own looper, so image delivery and the photo timeout
        // do not queue behind camera device and session callbacks on cameraThread.
        imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
        imageReaderHandler = Handler(imageReaderThread.looper)

        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread.looper)

        // Passed to setRepeatingRequest in play(), so it runs on cameraHandler once per preview
        // frame.
        previewCallback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                // play() sets fadeStartF, so the first completed frame after each play() calls
                // fadeIn once, and later frames skip it.
                if (fadeStartF) {
                    fadeStartF = false
                    ARYamaNaviFragment.fadeIn()
                }

                // Frame time at the middle of the exposure
                val timestamp = when {
                    // Middle of the exposure: a start of 1_000_000_000 ns with a 20_000_000 ns
                    // exposure gives 1_010_000_000. A missing key counts as 0. When the sensor
                    // clock is not REALTIME (see initializeCamera), the native side gets 0 for
                    // every frame.
                    useTimestamp -> (result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L) + (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L) / 2
                    else -> 0L
                }
                // Native code receives the time of every frame, including frames that are skipped
                // for rendering below.
                setFrameTimeCpp(timestamp)
                // With skipframe = 2, skipcount goes 1 and 2 (return), then 3, which renders and
                // resets to 0. That is one render per skipframe + 1 frames, and skipframe = 0
                // renders every frame. The counter sits in the companion object, so it is shared
                // between instances.
                skipcount++
                if (skipcount <= skipframe) return
                skipcount = 0
                requestRender()
            }
            // Partial results request a render directly, without going through the skip counter.
            override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) { requestRender() }
        }
    }

    /**
     * Still-image constructor: the bitmap is drawn once into the renderer's SurfaceTexture, and no
     * camera is opened. fov is used as both the horizontal and the vertical field of view.
     */
    constructor(context: Context, bitmap: Bitmap, variant: Int, fov: Double) : super(context) {
        fragment = (this.context as ARYamaNaviActivity).supportFragmentManager.findFragmentByTag("MAIN") as ARYamaNaviFragment

        imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
        imageReaderHandler = Handler(imageReaderThread.looper)

        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread.looper)

        // Same preview callback as the other constructors; it only fires if a capture session
        // exists.
        previewCallback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                if (fadeStartF) {
                    fadeStartF = false
                    ARYamaNaviFragment.fadeIn()
                }

                // Frame time at the middle of the exposure
                val timestamp = when {
                    useTimestamp -> (result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L) + (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L) / 2
                    else -> 0L
                }
                setFrameTimeCpp(timestamp)

                skipcount++
                if (skipcount <= skipframe) return
                skipcount = 0
                requestRender()
            }
            override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) { requestRender() }
        }

        photoImage = bitmap
        // Fills the lateinit cameraId so code that reads it does not throw. "bitmap" is not a
        // camera id from CameraManager.
        cameraId = "bitmap"
        // This writes the shared companion value, so the fieldOfView getter of every instance now
        // returns fov.
        Companion.fieldOfView = FieldOfViewDegrees(fov, fov)

        // sensorRotation keeps the last value that setPreviewSize stored (90 by default). 90 or
        // 270 gives 1 and 0 or 180 gives 0, so a quarter-turned sensor is treated as a one-step
        // orientation.
        sensorOrientation = sensorRotation % 180 / 90

        // Capture and preview are both the bitmap size, so setCameraSize computes the aspect ratio
        // from the image itself.
        capturePixel = Size(bitmap.width, bitmap.height)
        previewPixel = Size(bitmap.width, bitmap.height)

        setEGLContextFactory(EglContextFactory())
        renderer = GLCameraRenderer(this)
        // Set before setRenderer, so the value is in place before the GL thread starts.
        renderer.skipcount = 3
        setEGLConfigChooser(bitmapEGLConfig)
        setBackgroundColor(Color.TRANSPARENT)
        setRenderer(renderer)
        // Frames are drawn only when requestRender is called, not continuously.
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

        // Runs once the renderer has created mSurfaceTexture, which must then be non-null. The
        // listener draws the bitmap through a canvas into the texture's buffer, scaling it first:
        // the image is moved so its centre is at the origin, scaled, then moved so its centre is
        // at the centre of the scaled size. After posting, the temporary Surface is released,
        // fadeIn is called and native code is notified.
        renderer.surfaceCreateListener = {
            val matrix = Matrix()
            matrix.postTranslate(-this.photoImage!!.width * 0.5f, -this.photoImage!!.height * 0.5f)
            val maxPixel = Math.max(this.capturePixel.width, this.capturePixel.height)
            val matrixScale = when {
                // Caps the longer side at 2048 px: a 4000x3000 bitmap gets a scale of 0.512 and a
                // 2048x1536 buffer, while a 1600x1200 bitmap keeps a scale of 1. The buffer size
                // is set before lockCanvas, so the canvas matches the scaled image.
                2048f < maxPixel -> 2048f / maxPixel
                else                -> 1f
            }
            matrix.postScale(matrixScale, matrixScale)
            val pixelW = (capturePixel.width * matrixScale).toInt()
            val pixelH = (capturePixel.height * matrixScale).toInt()
            matrix.postTranslate(pixelW * 0.5f, pixelH * 0.5f)

            val texture = this.renderer.mSurfaceTexture!!
            texture.setDefaultBufferSize(pixelW, pixelH)
            val surface = Surface(texture)
            val canvas = surface.lockCanvas(Rect(0, 0, pixelW, pixelH))
            canvas.drawBitmap(this.photoImage!!, matrix, null)
            surface.unlockCanvasAndPost(canvas)
            surface.release()
            ARYamaNaviFragment.fadeIn()
            (this.fragment.activity as ARYamaNaviActivity).setNotificationCpp("UpdateNotification")
        }

        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                DebugLog.logVerbose("surfaceChangedB $width, $height")
                // In bitmap mode the image is always treated as landscape with rotation 0,
                // whatever the display rotation.
                setCameraSize(true)
                setCameraRotation(0)
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                setCameraSize(true)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Drops the bitmap reference and lets the renderer release its resources.
                photoImage = null
                renderer.onDestroyed()
            }
        })
    }

    /**
     * Camera constructor: chooses a camera, reads its properties, sizes the preview, installs the
     * renderer and tries to start the camera right away.
     */
    constructor(context: Context) : super(context) {
        fragment = (this.context as ARYamaNaviActivity).supportFragmentManager.findFragmentByTag("MAIN") as ARYamaNaviFragment

        imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
        imageReaderHandler = Handler(imageReaderThread.looper)

        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread.looper)

        previewCallback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                if (fadeStartF) {
                    fadeStartF = false
                    ARYamaNaviFragment.fadeIn()
                }

                // Frame time at the middle of the exposure
                val timestamp = when {
                    useTimestamp -> (result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L) + (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L) / 2
                    else -> 0L
                }
                setFrameTimeCpp(timestamp)
                skipcount++
                if (skipcount <= skipframe) return
                skipcount = 0
                requestRender()
            }

            override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) { requestRender() }
        }

        DebugLog.logVerbose("======== GLCameraSurfaceView init =========")

        // If the fragment has no context, the cast of null to CameraManager throws.
        val cameraManager = fragment.context?.applicationContext?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIdList = listCameraIds(fragment.context)
        FirebaseCrashlytics.getInstance().log("Camera Num:${cameraIdList.size}")
        // Starts from the first id, so if no camera passes the loop below, the first listed camera
        // is used, whichever way it faces. If the device lists no camera, first() throws
        // NoSuchElementException.
        cameraId = cameraIdList.first()
        // Takes the first camera that is not front-facing and has a stream configuration map.
        // Front cameras and cameras without a map are only logged.
        for (id in cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> FirebaseCrashlytics.getInstance().log("CameraId[$id]:LENS_FACING_FRONT")
                else -> when (characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)) {
                    null -> FirebaseCrashlytics.getInstance().log("[$id]:LENS_FACING_FRONT")
                    else -> {
                        cameraId = id
                        FirebaseCrashlytics.getInstance().log("CameraId[$id]")
                        break
                    }
                }
            }
        }
        FirebaseCrashlytics.getInstance().log("CameraId:$cameraId")

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // True only when the key is present and true; a missing key counts as no flash.
        flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?:1.0F
        // 0 is CROPPING_TYPE_CENTER_ONLY and 1 is FREEFORM; setZoomRequest uses it to pick the
        // crop centre.
        zoomType = characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE)?:0
        // Required: the crop math in setZoomRequest and the sizes in calcFov use it, and a missing
        // value throws here.
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!

        val availableEdgeModes = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
        // When set, photoRender builds its request from TEMPLATE_ZERO_SHUTTER_LAG instead of
        // TEMPLATE_STILL_CAPTURE. The edge-mode constant was added in API 23, hence the version
        // check.
        supportZeroShutterLag = (availableEdgeModes != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && availableEdgeModes.contains(CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG))

        // Order matters: both calls need cameraId, and setPreviewSize fills capturePixel and
        // previewPixel, which the surface listener, setCameraSize and initializeCamera read later.
        calcFov()
        setPreviewSize()
        setEGLContextFactory(EglContextFactory())
        renderer = GLCameraRenderer(this)
        FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Camera]:Start")
        setEGLConfigChooser(cameraEGLConfig)
        FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Camera]:End")
        setBackgroundColor(Color.TRANSPARENT)
        setRenderer(this.renderer)
        // Frames are drawn only when requestRender is called, mainly from previewCallback.
        renderMode = RENDERMODE_WHEN_DIRTY

        // Stored in the companion object, so playSound works through whichever instance loaded it
        // last.
        sSound = MediaActionSound().apply { load(MediaActionSound.SHUTTER_CLICK) }

        // Runs once the renderer has a SurfaceTexture. The texture buffer is sized to
        // previewPixel, so the camera delivers preview frames at that size, and it becomes
        // previewSurface. The retry is posted to the UI thread and runs initCamera only if an
        // earlier initializeCamera gave up because previewSurface was still null.
        renderer.surfaceCreateListener = {
            FirebaseCrashlytics.getInstance().log("surface create listener ok")
            val texture = renderer.mSurfaceTexture!!
            texture.setDefaultBufferSize(previewPixel.width, previewPixel.height)
            previewSurface = Surface(texture)
            post { if (waitingForSurface) { waitingForSurface = false; initCamera() } }
        }

        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                DebugLog.logVerbose("surfaceChangedA $width, $height")
                val displayRotation = when {
                    // From API 30 the rotation comes from Activity.display, which may be null
                    // (treated as 0); earlier versions use the window manager's default display.
                    Build.VERSION.SDK_INT >= 30 -> (context as Activity).display?.rotation ?: 0
                    else -> (context as Activity).windowManager.defaultDisplay.rotation
                }
                // Landscape when the view is wider than tall; setCameraSize swaps the capture
                // dimensions for portrait.
                setCameraSize(this@GLCameraSurfaceView.width > this@GLCameraSurfaceView.height)
                // Both values are in quarter turns. Display ROTATION_0 (0) with a 90° sensor (1)
                // gives -1, which setCameraRotation wraps to 3.
                setCameraRotation(displayRotation - sensorOrientation)
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                // Uses the view's own width and height at creation time, the same test as
                // surfaceChanged.
                setCameraSize(width > height)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                FirebaseCrashlytics.getInstance().log("Surface Destroyed")
                // The reader and preview Surface belong to this surface's lifetime.
                // initializeCamera builds a new ImageReader, and the surface create listener
                // builds a new previewSurface.
                imageReader?.close()
                imageReader = null
                previewSurface?.release()
                previewSurface = null
                FirebaseCrashlytics.getInstance().log("Surface Destroyed end")
                renderer.onDestroyed()
                // The shared sound is released by whichever instance's surface goes first;
                // playSound then does nothing until a new instance loads one.
                sSound?.release()
                sSound = null
            }
        })

        FirebaseCrashlytics.getInstance().log("camera surface view init")

        // This often runs before the renderer has a SurfaceTexture. Session creation then fails on
        // the null previewSurface, initializeCamera closes the device and sets waitingForSurface,
        // and the surface create listener calls initCamera again.
        initCamera()
    }

    /**
     * Capture size, with width and height swapped for portrait and scaled to cover the whole view;
     * set by setCameraSize.
     */
    var textureSize: Size? = null
    /**
     * Rotation steps in quarter turns, the same numbering as Surface.ROTATION_0 through
     * ROTATION_270.
     */
    val CAMERA_ROTATION_0 = 0
    val CAMERA_ROTATION_90 = 1
    val CAMERA_ROTATION_180 = 2
    val CAMERA_ROTATION_270 = 3
    /**
     * Always 0..3 once setCameraRotation has run; cameraPhotoRotate turns photos by this many
     * quarter turns.
     */
    private var cameraRotation = 1

    internal val fragment: ARYamaNaviFragment
    private val imageReaderThread: HandlerThread
    internal val imageReaderHandler: Handler
    /**
     * Built in initializeCamera at capturePixel size, with room for IMAGE_BUFFER_SIZE images, and
     * used as the still-capture target in photoRender.
     */
    internal var imageReader: ImageReader? = null
    /**
     * Used both to list the capture sizes in setPreviewSize and as the ImageReader format, so the
     * chosen size is one the camera supports for this format.
     */
    val pixelFormat = ImageFormat.YUV_420_888
    /**
     * Each chooser is built only when its constructor first passes it to setEGLConfigChooser.
     */
    private val cameraEGLConfig: GLSurfaceView.EGLConfigChooser by lazy { FallbackConfigChooser(context) }
    private val bitmapEGLConfig: GLSurfaceView.EGLConfigChooser by lazy { FallbackConfigChooser(context) }
    /**
     * True only when the sensor clock is REALTIME; otherwise previewCallback sends 0 as the frame
     * time.
     */
    private var useTimestamp = false
    private var photoImage: Bitmap? = null
    private lateinit var renderer: GLCameraRenderer

    private val cameraThread: HandlerThread
    private val cameraHandler: Handler
    /**
     * Sensor mounting in quarter turns: sensorRotation / 90 for the camera (0..3), or 0 or 1 in
     * bitmap mode.
     */
    private var sensorOrientation = 1
    private var camera: CameraDevice? = null
    /**
     * Assigned only after the session is created in initializeCamera. play() reaches it only
     * through session?., and Kotlin does not evaluate the arguments when session is null.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    internal var session: CameraCaptureSession? = null
    /**
     * Records that preview was requested. play() sets it even without a session, so
     * initializeCamera can start the preview once the session is ready.
     */
    internal var isRepeating = false
    val isPlaying: Boolean get() = isRepeating
    private lateinit var cameraId: String
    private lateinit var activeArraySize: Rect
    private var flashSupported = false
    private var zoomType = 0
    private var previewSurface: Surface? = null
    /**
     * Set when initializeCamera closes the camera because there was no preview Surface yet;
     * cleared by the surface create listener just before it retries.
     */
    private var waitingForSurface = false
    /**
     * Drives the template choice in photoRender.
     */
    private var supportZeroShutterLag = false
    /**
     * From API 30, CONTROL_ZOOM_RATIO is used. Earlier versions get a crop rectangle in
     * active-array coordinates. With a 4000x3000 array and zoom 2, the crop is 2000x1500 around
     * (2000, 1500): left 1000, top 750, right 2999, bottom 2249. When zoomType is 0, the centre is
     * half the size measured from 0; otherwise it is the rectangle's centerX/centerY, which
     * includes its left/top offset.
     */
    private fun setZoomRequest(builder: CaptureRequest.Builder, zoom: Float) {
        if (Build.VERSION.SDK_INT >= 30) {
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        } else {
            val cropW = (activeArraySize.width() / zoom).toInt()
            val cropH = (activeArraySize.height() / zoom).toInt()
            val centerX = when (zoomType) { 0 -> activeArraySize.width()/2; else -> activeArraySize.centerX() }
            val centerY = when (zoomType) { 0 -> activeArraySize.height()/2; else -> activeArraySize.centerY() }
            val left = max(0, centerX - cropW/2)
            val right = min(centerX + cropW/2, activeArraySize.width()) - 1
            val top = max(0, centerY - cropH/2)
            val bottom = min(centerY + cropH/2, activeArraySize.height()) - 1
            DebugLog.logVerbose("Cropping ($centerX, $centerY) - {$left, $right}-{$top, $bottom} (${centerX - left},${right - centerX})-(${centerY - top},${bottom - centerY})")
            builder.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, right, bottom))
        }
    }
    /**
     * Preview stream size, picked by chooseOptimalSize from SurfaceTexture sizes; the
     * SurfaceTexture buffer uses it.
     */
    private lateinit var previewPixel: Size
    /**
     * Largest YUV output by area; used as the ImageReader size and for the view aspect ratio.
     */
    private lateinit var capturePixel : Size
    /**
     * Read from the camera's characteristics; it stays 1.0 when the key is missing.
     */
    private var maxZoom = 1.0F

    private val previewCallback: CameraCaptureSession.CaptureCallback
    /**
     * Raised by play() and cleared by the first completed preview frame.
     */
    private var fadeStartF = false

    /**
     * Reads the shared companion value, so all instances see whichever of calcFov or the bitmap
     * constructor ran last.
     */
    val fieldOfView: FieldOfViewDegrees get() = Companion.fieldOfView

    companion object {
        private const val TAG = "ARYamaNaviFragment"
        /**
         * Capacity of both the ImageReader and each photo queue: only one image can be held at a
         * time.
         */
        private const val IMAGE_BUFFER_SIZE = 1
        /**
         * How long photoRender waits, after the capture completes, for the matching image before
         * timing out.
         */
        private const val IMAGE_CAPTURE_TIMEOUT_MILLIS = 5000L
        /**
         * Upper limits for the preview size, applied to the long and short display sides in
         * setPreviewSize.
         */
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1440

        /**
         * Shared by all instances; playSound does nothing while it is null.
         */
        private var sSound: MediaActionSound? = null
        @JvmStatic
        fun playSound() {
            sSound?.play(MediaActionSound.SHUTTER_CLICK)
        }

        private var skipcount = 0
        /**
         * Number of frames to skip between renders; 0 renders every frame.
         */
        private var skipframe = 0
        @JvmStatic
        fun setSkipFrame(value: Int) { skipframe = value }

        /**
         * Makes a non-90° sensor orientation get recorded only once per process.
         */
        private var sensorOrientationSend = false
        private var sensorRotation = 90

        /**
         * Makes the FieldOfView analytics event get sent only once per process.
         */
        private var fovsend = true
        /**
         * These defaults are replaced by calcFov; the bitmap constructor sets only fieldOfView.
         */
        private var camaspect = 4.0 / 3.0
        private var focalLength0 = 35.0f
        private var physicalW = 30.0
        private var physicalH = 40.0
        private var fieldOfView = FieldOfViewDegrees(1.16,1.16)

        /**
         * Ids come from the application context's CameraManager; a null context makes the cast
         * throw.
         */
        fun listCameraIds(context: Context?): Array<String> {
            val appContext = context?.applicationContext
            val manager = appContext?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return manager.cameraIdList
        }
    }

    class SizeComparator: Comparator<Size> {
        /**
         * Compares by pixel area using Long products, so large sizes cannot overflow Int, and sign
         * keeps the result at -1, 0 or 1. For example, 4000x3000 (12,000,000) against 1920x1080
         * (2,073,600) gives 1.
         */
        override fun compare(lhs: Size, rhs: Size): Int =
                (lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height).sign
    }

    /**
     * The physical sensor size is scaled down to the active array: a 6.4 mm wide, 4032 px array
     * with 4000 active px gives 6.35 mm. The angles come from atan and are therefore in radians:
     * pw 6.4 with focal length 4.0 gives 2·atan(0.8) ≈ 1.349 (77.3°). The vertical angle
     * multiplies ph by the active-array aspect ratio before the same formula.
     */
    private fun calcFov() {
        val cameraManager = fragment.context?.applicationContext?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        FirebaseCrashlytics.getInstance().log("Characteristics:$cameraId")
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!
        // Uses the first focal length listed; the !! calls throw if the camera does not report
        // these keys.
        focalLength0 = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!![0]
        val pixel = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)!!
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
        DebugLog.logWarning("active:$activeArraySize")
        physicalW = size.width.toDouble() * activeArraySize.width() / pixel.width
        physicalH = size.height.toDouble() * activeArraySize.height() / pixel.height
        camaspect = activeArraySize.width().toDouble() / activeArraySize.height()

        // w and h appear only in the log text. During construction the view may not be laid out
        // yet, so both can be 0.
        val w = max(height, width)
        val h = min(width, height)
        val pw = physicalW
        val ph = physicalH
        DebugLog.logWarning("height:$height  width:$width")
        val fieldOfViewCalc = FieldOfViewDegrees(2.0 * atan(pw * 1 / (2.0 * focalLength0)),
                2.0 * atan(ph * camaspect / (2.0 * focalLength0)))

        var fovText = "fovX:%.2f(%.2f)  fovY:%.2f(%.2f) w:$w  h:$h　$camaspect"
        fovText = java.lang.String.format(fovText, fieldOfViewCalc.x, Math.toDegrees(fieldOfViewCalc.x), fieldOfViewCalc.y, Math.toDegrees(fieldOfViewCalc.y))
        DebugLog.logWarning(fovText)
        // Sent once per process because fovsend is cleared below.
        if (fovsend) {
            val bundletmp = Bundle()
            fovText = String.format("%.4f %.4f", fieldOfViewCalc.x, fieldOfViewCalc.y)
            bundletmp.putString("fovXY", fovText)
            bundletmp.putDouble("fovX", fieldOfViewCalc.x)
            bundletmp.putDouble("fovY", fieldOfViewCalc.y)
            FirebaseAnalytics.getInstance(context).logEvent("FieldOfView", bundletmp)
            fovsend = false
        }
        // Stored in the companion object, so the fieldOfView getter of every instance sees the new
        // value.
        Companion.fieldOfView = fieldOfViewCalc
    }

    /**
     * Sorts choices in place and returns the first. If two sizes' aspect ratios differ by more
     * than 2%, the one closer to aspectRatio wins. If the ratios are close, a size within w×h
     * comes before one outside; between two that both fit or both exceed, the area closer to w*h
     * wins, or the larger one when both limits are 0. Example with limits 1920x1080 and a 4:3
     * target: 1440x1080 beats 1920x1080 on aspect ratio, and beats 1280x960 because its area is
     * closer to 2,073,600.
     */
    private fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Float): Size = choices.run {
        var w = width
        var h = height
        DebugLog.logWarning("camera size lim : ${w}x$h")
        FirebaseCrashlytics.getInstance().log("camera size : ${w}x$h")
        // Sizes closest to the aspect ratio and within the limits come first
        sortWith(Comparator { a, b ->
            val as0 = a.width.toFloat() / a.height.toFloat()
            // Worked example: 1440x1080 and 1920x1080 give 1.333/1.778 ≈ 0.75, which is outside
            // 0.98..1.02, so only closeness to aspectRatio decides.
            val as1 = b.width.toFloat() / b.height.toFloat()
            when {
                (as0/as1 < 0.98) || (1.02 < as0/as1) -> if ((abs(as0 - aspectRatio) < abs(as1 - aspectRatio))) -1 else 1
                (a.width > w) || (a.height > h) || ((w >= b.width) && (h >= b.height)) -> when {
                    (b.width <= w) && (b.height <= h) && ((w < a.width) || (h < a.height)) -> 1
                    (w==0)&&(h==0) -> b.width * b.height - a.width * a.height
                    else           -> abs(a.width * a.height - w * h) - abs(b.width * b.height - w * h)
                }
                else                                  -> -1
            }
        })
        DebugLog.logWarning("CAMERA: === $w x $h  $aspectRatio ===")
        for (choice in this) {
            DebugLog.logWarning("CAMERA:${choice.width} x ${choice.height}  ${choice.width.toFloat()/choice.height}" +
                    " ${abs(choice.width.toFloat()/choice.height - aspectRatio)}" +
                    " ${abs(choice.width*choice.height - w*h)}")
        }
        // Throws NoSuchElementException when the camera lists no SurfaceTexture sizes.
        first()
    }

    /**
     * The external functions throw UnsatisfiedLinkError unless a native library that provides them
     * has been loaded.
     */
    private external fun setCameraRotationCpp (rot: Int, oricount: Int)

    /**
     * Gets the view size and the capture aspect ratio after width and height are swapped for
     * portrait.
     */
    private external fun setCameraViewCpp (w: Float, h: Float, aspect: Float)

    private external fun setFrameTimeCpp(time: Long)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Suspends until the device opens. Cancelling closes a device that opens late. A disconnect
     * never resumes the coroutine; it only restarts the camera. onError resumes with an exception
     * only while the coroutine is still active, because errors can also come after opening, and
     * every error also restarts the camera. initCamera checks the CAMERA permission before this is
     * reached.
     */
    @SuppressLint("MissingPermission")
    private suspend fun openCamera(manager: CameraManager, cameraId: String, handler: Handler? = null): CameraDevice = suspendCancellableCoroutine { cont ->
        val stateCallback = object : CameraDevice.StateCallback() {
            // A device that opens after the caller was cancelled is closed, not leaked.
            override fun onOpened(device: CameraDevice) { cont.resume(device) { device.close() } }
            override fun onDisconnected(device: CameraDevice) {
                FirebaseCrashlytics.getInstance().log("Error[openCamera]:Camera onDisconnected")
                restartCamera()
            }
            override fun onError(device: CameraDevice, error: Int) {
                val msg = when (error) {
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                    else -> "Unknown"
                }
                FirebaseCrashlytics.getInstance().recordException(
                        RuntimeException("Camera $cameraId error: ($error) $msg"))
                val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
                if (cont.isActive) cont.resumeWithException(exc)
                restartCamera()
            }
            override fun onClosed(device: CameraDevice) {
                    FirebaseCrashlytics.getInstance().log("Exiting Camera $cameraId")
            }
        }
        // All state callbacks run on the given handler, which is cameraHandler in
        // initializeCamera.
        manager.openCamera(cameraId, stateCallback, handler)
    }

    /**
     * Not cancellable: the coroutine resumes only from onConfigured or onConfigureFailed, which
     * run on the given handler.
     */
    private suspend fun createCaptureSession(device: CameraDevice, targets: List<Surface>,
                                            handler: Handler? = null): CameraCaptureSession = suspendCoroutine { cont ->
        @Suppress("DEPRECATION")
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            // The session uses exactly the surfaces passed in targets, so later requests may
            // target only those surfaces.
            override fun onConfigured(session: CameraCaptureSession) { cont.resume(session) }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                FirebaseCrashlytics.getInstance().log("Session configuration failed")
                val exc = RuntimeException("Camera ${device.id} session configuration failed")
                FirebaseCrashlytics.getInstance().recordException(exc)
                // initializeCamera gets the failure and restarts the camera.
                cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Scales the capture size to cover the view, so the texture is at least as large as the view
     * on both axes. A portrait 1080x2400 view with a 4000x3000 capture uses 3000x4000; the scale
     * is max(0.36, 0.6) = 0.6, giving 1800x2400.
     */
    private fun setCameraSize(horizontal: Boolean) {
        val viewSize = Point().apply {
            // The view's current size, which is 0 before layout and then gives a texture size of
            // 0.
            x = width
            y = height
        }
        val captureSize = if (horizontal) capturePixel else Size(capturePixel.height, capturePixel.width)
        val scale = max(viewSize.x/captureSize.width.toDouble(), viewSize.y/captureSize.height.toDouble())
        textureSize = Size((captureSize.width  * scale).toInt(),
                                  (captureSize.height * scale).toInt())

        val viewW = width
        val viewH = height
        setCameraViewCpp(viewW.toFloat(), viewH.toFloat(), captureSize.width.toFloat() / captureSize.height)
        DebugLog.logVerbose("textureSize ${textureSize!!.width}, ${textureSize!!.height}, ${viewSize.x}, ${viewSize.y}, $width, $height")
    }

    private fun setPreviewSize() {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // Use a YUV format
        val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        var outputSizes = configurationMap.getOutputSizes(pixelFormat)
        // High-resolution sizes exist from API 23 and may take longer per frame. Any exception
        // here is recorded, and the normal sizes are kept.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                val highResolutionSizes = configurationMap.getHighResolutionOutputSizes(pixelFormat)
                if (highResolutionSizes != null && highResolutionSizes.size > 0) {
                    outputSizes = outputSizes + configurationMap.getHighResolutionOutputSizes(pixelFormat)
                }
            }
            catch (e: Exception) { FirebaseCrashlytics.getInstance().recordException(e) }
        }
        // The largest area among all YUV sizes becomes the still-capture size.
        capturePixel = Collections.max(outputSizes.toList(), SizeComparator())  // get max[pixel]
        DebugLog.logWarning("CAMERA:[${capturePixel.width}, ${capturePixel.height}]")

        val rotation = when {
            Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R -> (context as Activity).display?.rotation
            else -> @Suppress("DEPRECATION") (context as Activity).windowManager.defaultDisplay.rotation
        }

        // The platform reports 0, 90, 180 or 270, giving a sensorOrientation of 0..3. The !!
        // throws if the key is missing.
        sensorRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        sensorOrientation = sensorRotation / 90
        val bundle = Bundle()
        bundle.putString("sensorOrientation", sensorRotation.toString())
        FirebaseAnalytics.getInstance(context).logEvent("sensorOrientation", bundle)
        // Orientations other than 90° are recorded as a non-fatal exception, once per process.
        if (sensorRotation != 90 && !sensorOrientationSend) {
            sensorOrientationSend = true
            val exc = RuntimeException("Sensor Orientation $sensorRotation")
            FirebaseCrashlytics.getInstance().recordException(exc)
        }
        // The longer display side is used as the width and the shorter as the height, whatever the
        // current rotation.
        val displaySize = Point().also { (context as Activity).windowManager.defaultDisplay.getSize(it) }
        val displayWidth = max(displaySize.x, displaySize.y)
        val displayHeight = min(displaySize.x, displaySize.y)
        DebugLog.logWarning("displayWidth/Height:$displayWidth/$displayHeight")
        val maxPreviewWidth  = displayWidth.coerceAtMost(MAX_PREVIEW_WIDTH)
        // After this cap, the preview limits are also reduced to one pixel below the capture size.
        // A 2400x1080 display with a 4000x3000 capture gives limits of 1920x1080 and a 4:3 target
        // ratio.
        val maxPreviewHeight = displayHeight.coerceAtMost(MAX_PREVIEW_HEIGHT)

        // Choose the preview size closest to the capture aspect ratio within the max size
        previewPixel = chooseOptimalSize(
                choices = configurationMap.getOutputSizes(SurfaceTexture::class.java),
                width = maxPreviewWidth.coerceAtMost(capturePixel.width - 1),
                height = maxPreviewHeight.coerceAtMost(capturePixel.height - 1),
                aspectRatio = capturePixel.width.toFloat() / capturePixel.height.toFloat())
        FirebaseCrashlytics.getInstance().log("preview size : ${previewPixel.width}x${previewPixel.height}")
        FirebaseCrashlytics.getInstance().log("mcamera size : ${capturePixel.width}x${capturePixel.height}")

        DebugLog.logVerbose("size $width, $height")
        DebugLog.logVerbose("displaySize  ${displaySize.x}, ${displaySize.y}")
        DebugLog.logVerbose("previewPixel ${previewPixel.width}, ${previewPixel.height}")
        DebugLog.logVerbose("capturePixel ${capturePixel.width}, ${capturePixel.height}")
    }

    /**
     * Runs on the main thread inside the fragment's lifecycle scope, so it stops when that scope
     * is cancelled. Camera callbacks run on cameraHandler. Steps in order: open the device, read
     * the timestamp source, build the ImageReader, create the session over the preview Surface and
     * the reader, build the preview request, choose an FPS range, and restart the preview if
     * play() asked for it earlier.
     */
    private fun initializeCamera() = fragment.lifecycleScope.launch(Dispatchers.Main) {
        // Open the selected camera
        val manager = fragment.context?.applicationContext?.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        try {
            // Cancellation restarts the camera. Any other open failure is only recorded, and
            // camera stays null, so a later initCamera can try again.
            camera = openCamera(manager!!, cameraId, cameraHandler)
        } catch (e: CancellationException) {
            restartCamera()
            return@launch
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return@launch
        }
        DebugLog.logVerbose("camera:$camera")

        val characteristics = manager!!.getCameraCharacteristics(cameraId)
        val timestamp = characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        // REALTIME timestamps share the clock of SystemClock.elapsedRealtimeNanos; other sources
        // make previewCallback send 0.
        useTimestamp = timestamp == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
        DebugLog.logWarning("timestamp source: $timestamp")
        // Initialize an image reader which will be used to capture still photos
        FirebaseCrashlytics.getInstance().log("imageReader create")
        // A new reader every time, sized to the full capture resolution; any earlier one has been
        // closed by surfaceDestroyed.
        imageReader = ImageReader.newInstance(
                capturePixel.width, capturePixel.height,
                pixelFormat, IMAGE_BUFFER_SIZE)
        DebugLog.logWarning("imageReader:${capturePixel.width} ${capturePixel.height}")

        if (previewSurface == null) {
            FirebaseCrashlytics.getInstance().log("previewSurface is null")
        }
        if (imageReader == null) {
            FirebaseCrashlytics.getInstance().log("imageReader is null")
        }
        // Errors from session creation and request building end up in one variable, including the
        // NullPointerException from previewSurface!! when the renderer has no texture yet.
        var exception : Exception? = null
        try {
            session = createCaptureSession(
                    device = camera!!,
                    targets = listOf(previewSurface!!, imageReader!!.surface), handler = cameraHandler)
        } catch (e: Exception) { exception = e }
        if (exception == null) {
            try {
                // The preview request targets only the preview Surface, so the ImageReader
                // receives images only from the still captures in photoRender.
                previewRequestBuilder = camera!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(previewSurface!!)
                    set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
                }
            } catch (e: Exception) { exception = e }
        }
        if (exception != null) {
            DebugLog.logWarning("Error[createCaptureSession]:${exception.message}")
            FirebaseCrashlytics.getInstance().log("Error[createCaptureSession]:${exception.message}")
            FirebaseCrashlytics.getInstance().recordException(exception)

            // A valid Surface leads to a full restart; a missing Surface defers the start to the
            // surface create listener. A Surface that exists but is not valid takes neither
            // branch.
            if (previewSurface != null && previewSurface!!.isValid) {
                restartCamera()
            } else if (previewSurface == null) {
                // The camera opened before the preview surface existed. It is closed, and the
                // surface create listener opens it again.
                waitingForSurface = true
                // Closing the device and setting camera to null lets initCamera's camera == null
                // check pass on the retry.
                camera?.close()
                camera = null
            }
            return@launch
        }
        // Choose the target FPS range for the preview
        val supportedFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // The first acceptable range is kept. A later one replaces it only if its upper bound is
        // at most 30, not below the current upper, and its lower bound is not above the current
        // lower. From [15,15], [7,30], [30,30], [15,30], the result is [7,30].
        var bestFps: Range<Int>? = null
        var allFps = ""
        for (fps in supportedFpsRanges) {
            DebugLog.logWarning("FPS:$fps")
            allFps += fps
            // Lower bounds of 0 and from 1000 to 4999 are never chosen.
            if ((fps.lower >= 1) && ((fps.lower < 1000) || (5000 <= fps.lower))
                    && ((bestFps == null) || ((fps.upper <= 30)
                     && (bestFps.upper <= fps.upper) && (fps.lower <= bestFps.lower)))) {
                bestFps = fps
            }
        }
        if (bestFps != null) {
            DebugLog.logWarning("BEST FPS:$bestFps($allFps)")
            // Without an acceptable range, the template's default FPS setting is kept.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestFps)
        }

        // Restart the repeating preview request if it was running
        if (!isRepeating) return@launch
        // Only when play() asked for preview before the session existed: isRepeating is cleared,
        // so play() sends setRepeatingRequest on the new session and sets the flag again.
        session?.stopRepeating()
        // abortCaptures is called only above API 26; earlier versions just stop repeating.
        if (Build.VERSION.SDK_INT  > 26) session?.abortCaptures()
        isRepeating = false
        Thread.sleep(150)
        play()
    }

    /**
     * Closes the device and ends both loopers with quitSafely: messages that are already due still
     * run, and later posts to these handlers are not delivered. Both threads are created only in
     * the constructors.
     */
    fun close() {
        camera?.close()
        camera = null
        cameraHandler.removeCallbacks(cameraThread)
        imageReaderHandler.removeCallbacks(imageReaderThread)
        cameraThread.quitSafely()
        imageReaderThread.quitSafely()
    }

    /**
     * Logs and records a "PauseTimeout" non-fatal exception when run.
     */
    private class PauseTimeoutRunnable : Runnable {
        override fun run() {
            FirebaseCrashlytics.getInstance().log("PauseTimeout")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("PauseTimeout"))
        }
    }


    /**
     * Posted to the root view in photoRender just before each still capture.
     */
    private val flashAnimationTask: Runnable by lazy { HideViewRunnable(this) }
    private val fadeAnimationTask: Runnable by lazy { FadeOutRunnable(this) }

    /**
     * Teardown order: detach the image listener, stop and abort the repeating request, drop the
     * session, then close the device and threads before the GL thread pauses. Camera access and
     * illegal-state errors are recorded, and the rest of the teardown still runs.
     */
    override fun onPause() {
        DebugLog.logVerbose("=== onPause ===")
        DebugLog.logVerbose("=== onPause start ===")
        imageReaderHandler.removeCallbacks(PauseTimeoutRunnable())
        imageReader?.setOnImageAvailableListener(null, null)
        try {
            if (isRepeating) {
                session?.stopRepeating()
                if (Build.VERSION.SDK_INT  > 26) session?.abortCaptures()
            }
        } catch (e: CameraAccessException) {
            val msg = "CameraAccessException:${e.message}"
            FirebaseCrashlytics.getInstance().log(msg)
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: IllegalStateException) {
            val msg = "IllegalStateException:${e.message}"
            FirebaseCrashlytics.getInstance().log(msg)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        session = null
        isRepeating = false
        close()

        DebugLog.logInfo("=== onPause end ===")
        super.onPause()
    }
    /**
     * Only resumes the GL thread; the camera is not reopened here.
     */
    override fun onResume() {
        DebugLog.logVerbose("=== onResume ===")
        DebugLog.logWarning("LifeCycle CameraSurfaceView onResume")
        super.onResume()
        DebugLog.logVerbose("=== onResume End ===")
    }

    /**
     * Stops preview frames but keeps the session and device, so play() can resume on the same
     * session.
     */
    fun pause() {
        DebugLog.logWarning("=== camera pause ===")
        if (isRepeating) {
            DebugLog.logWarning("camera session stop repeating")
            session?.stopRepeating()
        }
        DebugLog.logWarning("camera session stop repeating end")
        isRepeating = false
    }

    /**
     * Starts the repeating preview; before the session exists, initializeCamera starts it.
     */
    fun play() {
        // fadeStartF is raised even when no session exists yet; it takes effect on the first frame
        // after the preview starts.
        if (!isRepeating) session?.setRepeatingRequest(previewRequestBuilder.build(), previewCallback, cameraHandler)
        isRepeating = true
        fadeStartF = true
    }
    /**
     * Each call installs its own queue listener, so only images from this capture reach
     * photoQueue; photoCapture resumes with the image converted to a Bitmap. If no matching
     * image arrives within IMAGE_CAPTURE_TIMEOUT_MILLIS, the continuation resumes with a
     * TimeoutException instead.
     */
    suspend fun photoRender(): Bitmap = suspendCoroutine<Bitmap> { cont ->
        val photoQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
        // Replaces any earlier listener, so images from this capture go to this call's queue only.
        imageReader?.setOnImageAvailableListener(ImageAvailableListener(photoQueue), imageReaderHandler)
        // The !! throws if there is no session; the request targets only the ImageReader, not the
        // preview Surface.
        val captureRequest = session?.device!!.createCaptureRequest(
                when (supportZeroShutterLag) { true -> CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG; else -> CameraDevice.TEMPLATE_STILL_CAPTURE }
        ).apply { imageReader?.let{addTarget(it. surface)} }

        // On API 24 and below, the preview is stopped and aborted before the still capture and is
        // not restarted here, so isRepeating stays false until play() is called again.
        if ((Build.VERSION.SDK_INT  <= 24) && isRepeating) {
            session?.stopRepeating()
            session?.abortCaptures()
            isRepeating = false
        }

        // flash animation call
        rootView.post(flashAnimationTask)
        // Blocks the calling thread for 150 ms after posting the flash task and before the capture
        // request is sent.
        Thread.sleep(150)

        session?.capture(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
                super.onCaptureStarted(session, request, timestamp, frameNumber)
                DebugLog.logWarning("PhotoRender: photo onCaptureStarted")
            }
            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                super.onCaptureFailed(session, request, failure)
                DebugLog.logWarning("PhotoRender: photo onCaptureFailed")
                // A failed or aborted capture resumes the caller with a RuntimeException instead
                // of a Bitmap.
                cont.resumeWithException(RuntimeException("Capture failed: ${failure.reason}"))
            }
            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                super.onCaptureSequenceAborted(session, sequenceId)
                DebugLog.logWarning("PhotoRender: photo onCaptureFailed")
                cont.resumeWithException(RuntimeException("Capture sequence aborted"))
            }
            override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) {
                super.onCaptureBufferLost(session, request, target, frameNumber)
                DebugLog.logWarning("PhotoRender: photo onCaptureBufferLost")
            }
            override fun onCaptureCompleted(captureSession: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                super.onCaptureCompleted(captureSession, request, result)
                DebugLog.logWarning("PhotoRender: photo onCaptureCompleted")
                // Sensor timestamp of this capture, passed to photoCapture together with the
                // queue.
                val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                val exc = TimeoutException("Image dequeuing took too long")
                val timeoutRunnable = PhotoTimeoutRunnable(cont, exc)
                // The timeout runs on the image-reader thread 5000 ms after the capture completes.
                // photoCapture receives the runnable along with the continuation.
                imageReaderHandler.postDelayed(timeoutRunnable, IMAGE_CAPTURE_TIMEOUT_MILLIS)

                // Launched in the continuation's own context, within the fragment's lifecycle
                // scope.
                fragment.lifecycleScope.launch(cont.context) {
                    photoCapture(photoQueue, resultTimestamp, this@GLCameraSurfaceView, timeoutRunnable, cont)
                }
            }
        }, cameraHandler)
    }

    /**
     * Releases this view's device and threads first, then hands the restart to the fragment.
     */
    private fun restartCamera() {
        close()
        fragment.restartCamera()
    }

    /**
     * Starts the camera only when the CAMERA permission is granted and no device is open; in every
     * other case it only logs and records a non-fatal exception, with no exception thrown to the
     * caller.
     */
    fun initCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (camera == null) {
                DebugLog.logVerbose("===initializeCamera===")
                FirebaseCrashlytics.getInstance().log("initializeCamera Start")
                initializeCamera()
                FirebaseCrashlytics.getInstance().log("initializeCamera End")
            } else {
                FirebaseCrashlytics.getInstance().log("Camera is null")
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Camera is null"))
            }
        } else {
            FirebaseCrashlytics.getInstance().log("surface create listener no permit")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("surface create listener no permit"))
        }
    }

    /**
     * Wraps display-minus-sensor differences from -3..3 into 0..3: -1 becomes 3 and 2 stays 2.
     * Native code receives both the wrapped and the raw value.
     */
    private fun setCameraRotation(rawRotation: Int) {
        val rotation = (rawRotation + 4) % 4
        this.cameraRotation = rotation
        setCameraRotationCpp(cameraRotation, rawRotation)
    }

    /**
     * For a non-zero rotation it returns a new rotated bitmap and recycles the argument, so
     * callers must use only the return value. With cameraRotation 3, the image turns -270° (the
     * same as +90°), and a 4000x3000 photo becomes 3000x4000. For rotation 0, the same bitmap is
     * returned unchanged.
     */
    fun cameraPhotoRotate(bitmap: Bitmap) = when {
        (cameraRotation != CAMERA_ROTATION_0 ) -> Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply {
                    postRotate(-cameraRotation * 90.0f) // 画像を左に自転. cameraRotationは自転情報を格納した変数
                }, false).also { bitmap.recycle() }

        else                            -> bitmap
    }
}
