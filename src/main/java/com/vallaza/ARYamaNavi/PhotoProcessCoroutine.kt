/*
 * Renders a still from the camera view, rotates it and passes it to saveOriginalImage. Outside
 * save mode, the callback turns the photo into an 80-pixel framed thumbnail on the scan button and
 * hides that button after 5 seconds. It then either composes a background photo or re-enables the
 * clear button, depending on the swSuperimpose preference. If no frame is rendered, it shows an
 * error and restarts the preview, gyro and orientation, and clears pauseF. View changes are posted
 * to the main looper because the caller runs this on the IO dispatcher.
 */
package com.vallaza.ARYamaNavi

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.graphics.scaleMatrix
import androidx.preference.PreferenceManager
import java.util.Timer
import kotlin.math.min

suspend fun ARYamaNaviFragment.processPhotoCoroutine(
    save: Boolean
) {
    //static image process

    if (save) openStillCpp()
    // cameraPhotoBmp is shared companion state, and null here marks a failed render.
    ARYamaNaviFragment.cameraPhotoBmp = cameraView?.photoRender()

    if (ARYamaNaviFragment.cameraPhotoBmp != null) {
        // The rotated result replaces the raw render in the shared field before saving.
        ARYamaNaviFragment.cameraPhotoBmp = cameraView?.cameraPhotoRotate(ARYamaNaviFragment.cameraPhotoBmp!!)
        if (save) {
            // No callback is given, so processPhoto does not run and cameraPhotoBmp stays set.
            saveOriginalImage(null)
        } else {
            saveOriginalImage { photo ->
                processPhoto(this, photo)
            }
            // The shared field is reset only in the non-save path.
            ARYamaNaviFragment.cameraPhotoBmp = null
        }

    } else {
        Toaster.show("Error")
        cameraView?.play()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        startGyroCpp()
        // Button views must be changed on the main thread.
        Handler(Looper.getMainLooper()).post {
            restoreShutterButton(this)
        }
        ARYamaNaviFragment.pauseF = false
    }
    ARYamaNaviFragment.screenRotation = getScreenRotation()
}

private fun processPhoto(
    fragment: ARYamaNaviFragment,
    photo: Bitmap,
) {
    //create thumbnail
    val thumbBmp = photo.let {
        // Crops the largest centered square. For 1920x1080: side 1080, x offset 420, y offset 0,
        // and a ratio of 80/1080 scales it to about 80x80.
        val side = min(it.width, it.height)
        val ratio = 80f / side
        Bitmap.createBitmap(
            it,
            (it.width - side) / 2,
            (it.height - side) / 2,
            side,
            side,
            scaleMatrix(ratio, ratio), false
        )
    }

    val canvas = Canvas(thumbBmp)
    val paint = Paint().apply {
        color = Color.WHITE
        // The stroke is centered on the edge, so only half of it falls inside the thumbnail. At
        // density 2, 4 of its 8 pixels show.
        strokeWidth = 4.0f * fragment.resources.displayMetrics.density
        style = Paint.Style.STROKE
    }
    canvas.drawRect(0.0f, 0.0f, 80f, 80f, paint)
    // Cancels the previous hide task so an older timer cannot hide this new thumbnail early.
    fragment.thumbnailTimer?.cancel()
    Handler(Looper.getMainLooper()).post {
        showThumbnail(fragment, thumbBmp)
    }
    // Each photo creates a new Timer, and only its task is kept, in thumbnailTimer.
    val timer = Timer()

    val hideTask = HideViewTimerTask(fragment)

    timer.schedule(hideTask, 5000)
    fragment.thumbnailTimer = hideTask

    if (PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
            .getBoolean("swSuperimpose", true)
    ) {
        // The photo is passed on as a background photo and is not recycled in this branch.
        fragment.createPhoto(photo, isShared = false, isBackgroundPhoto = true)
    } else {
        // Recycled because nothing else uses the bitmap in this branch.
        photo.recycle()
        fragment.requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        Handler(Looper.getMainLooper()).post {
            enableShutterButton(fragment)
        }
    }
    // Preview, gyro and pauseF are restored in both branches.
    fragment.cameraView?.play()
    fragment.startGyroCpp()
    ARYamaNaviFragment.pauseF = false
}

/**
 * Uses the thumbnail as the scan button's background and shows the button.
 */
private fun showThumbnail(fragment: ARYamaNaviFragment, thumb: Bitmap) {
    fragment._binding?.scanButton?.background = BitmapDrawable(fragment.resources, thumb)
    fragment._binding?.scanButton?.visibility = View.VISIBLE
}

private fun enableShutterButton(fragment: ARYamaNaviFragment) {

    fragment._binding?.clearButton?.isEnabled = true
    fragment._binding?.clearButton?.background?.setTint(Color.WHITE)
}

/**
 * Re-enables the clear button and tints it white after a failed render.
 */
private fun restoreShutterButton(fragment: ARYamaNaviFragment) {

    fragment._binding?.clearButton?.isEnabled = true
    fragment._binding?.clearButton?.background?.setTint(Color.WHITE)
}
