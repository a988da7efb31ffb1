/*
 * Resumes a coroutine with the configured capture session, or with a RuntimeException naming the
 * device id when configuration fails.
 */
package com.vallaza.ARYamaNavi

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SessionStateCallback(
    private val continuation: Continuation<CameraCaptureSession>,
    private val device: CameraDevice
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        continuation.resume(session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // The device is held only to put its id into this failure message.
        val exc = RuntimeException("Camera ${device.id} session configuration failed")
        continuation.resumeWithException(exc)
    }
}
