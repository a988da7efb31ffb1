package com.vallaza.ARYamaNavi

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.os.Build
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * take() blocks this thread until an image arrives.
 */
internal suspend fun photoCapture(queue: ArrayBlockingQueue<Image>, imageTimestamp: Long?, cameraView: GLCameraSurfaceView, runnable: PhotoTimeoutRunnable, continuation: Continuation<Bitmap>) {
    // Blocks until a matching image is taken from the queue
    var image: Image
    while (true) {
        DebugLog.logWarning("PhotoRender: photo take queuet: ${queue.size}")
        image = queue.take()
        // On Q and later, images with another timestamp are skipped unless DEPTH_JPEG; a null
        // imageTimestamp matches only DEPTH_JPEG. Earlier versions take the first image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && image.format != ImageFormat.DEPTH_JPEG &&
            image.timestamp != imageTimestamp) {
            DebugLog.logWarning("PhotoRender: photo take continue")
            // A skipped image is closed so the reader can reuse its buffer.
            image.close()
            continue
        }
        break
    }

    // Unset the image reader listener
    DebugLog.logWarning("PhotoRender: photo imageReader unset")
    // Cancels the timeout and stops new images before draining, so the queue cannot refill.
    cameraView.imageReaderHandler.removeCallbacks(runnable)
    cameraView.imageReader?.setOnImageAvailableListener(null, null)

    // Clear the queue of images, if there are left
    while (queue.size > 0) {
        // Leftover images are closed so the reader can reuse their buffers.
        queue.take().close()
    }

    // After a timeout the continuation has already been resumed, so the late image is dropped.
    if (!runnable.resumed.compareAndSet(false, true)) {
        image.close()
        return
    }
    DebugLog.logWarning("PhotoRender: ImageUtility")

    continuation.resume(ImageUtility(image, cameraView.context).toBitmap())
}
