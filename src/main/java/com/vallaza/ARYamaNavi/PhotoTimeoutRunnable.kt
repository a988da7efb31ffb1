package com.vallaza.ARYamaNavi

import android.graphics.Bitmap
import java.util.concurrent.TimeoutException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes the photo continuation with the given timeout exception; photoCapture removes this
 * callback before its own resume.
 */
internal class PhotoTimeoutRunnable(private val continuation: Continuation<Bitmap>, private val exception: TimeoutException) : Runnable {
    override fun run() {
        DebugLog.logWarning("PhotoRender: photo timeout");
        continuation.resumeWithException(exception)
    }
}
