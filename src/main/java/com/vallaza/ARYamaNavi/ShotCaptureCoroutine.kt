/*
 * Runs a photo render with a 10-second limit and reports any failure by toast and Crashlytics.
 * Afterward it always clears pauseF and resets the progress view. In save mode it also finishes
 * the shot, pauses and removes the camera, reopens the photo view and re-enables the clear button.
 */
package com.vallaza.ARYamaNavi

import android.content.pm.ActivityInfo
import android.graphics.Color
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.withTimeout

suspend fun ARYamaNaviFragment.shotCapture(save: Boolean) {


    try {
        // A timeout throws TimeoutCancellationException, which the Exception catch below handles.
        withTimeout(10000) {
            // this is the timeout's scope, so the async job is its child and is cancelled when
            // time runs out.
            photoRenderCoroutine(this, save)
        }

    } catch (e: Exception) {
        Toaster.show("Error : ${e.message}")
        FirebaseCrashlytics.getInstance().recordException(e)
    } finally {
        if (save) {
            shotFinish()
            cameraView?.onPause()
            removeCamera()
            resumePhotoView()
            _binding?.clearButton?.isEnabled = true
            _binding?.clearButton?.background?.setTint(Color.WHITE)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        ARYamaNaviFragment.pauseF = false
        _binding?.progressView?.resetAngle()
    }
}
