/*
 * Bridges camera2 device-open callbacks into a suspended coroutine. A successful open resumes it
 * with the device, and an error resumes it with an exception if it is still waiting. A disconnect
 * does not resume it; instead it shuts the camera view's session down. Every failure path logs to
 * Crashlytics with the camera id.
 */
package com.vallaza.ARYamaNavi

import android.hardware.camera2.CameraDevice
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CameraDeviceCallback(
    private val continuation: CancellableContinuation<CameraDevice>,
    private val cameraId: String,
    private val cameraView: GLCameraSurfaceView
) : CameraDevice.StateCallback() {

    override fun onOpened(device: CameraDevice) {
        continuation.resume(device)
    }

    /**
     * Clears the view's session and repeating flag, then closes the view; the continuation is not
     * touched on this path.
     */
    override fun onDisconnected(device: CameraDevice) {
        val exc = RuntimeException("Camera has been disconnected")
        FirebaseCrashlytics.getInstance().log("Camera $cameraId has been disconnected")
        FirebaseCrashlytics.getInstance().recordException(exc)
        cameraView.session = null
        cameraView.isRepeating = false
        cameraView.close()
    }

    override fun onError(device: CameraDevice, error: Int) {
        // Maps the code to a readable label used only in the log line; the recorded exception
        // carries just the number, so ERROR_CAMERA_IN_USE logs "Camera in use".
        val msg = when(error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera error ${error}")
        FirebaseCrashlytics.getInstance().log("Camera $cameraId error: ($error) $msg(${continuation.isActive})")
        FirebaseCrashlytics.getInstance().recordException(exc)
        // onError can arrive after onOpened has already resumed, and resuming a
        // CancellableContinuation a second time throws IllegalStateException.
        if (continuation.isActive) continuation.resumeWithException(exc)
    }
}
