package com.vallaza.ARYamaNavi

import android.graphics.Bitmap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes the photo continuation with the given timeout exception; photoCapture removes this
 * callback before its own resume. Whichever of the two first sets resumed is the only one that
 * resumes.
 */
internal class PhotoTimeoutRunnable(private val continuation: Continuation<Bitmap>, private val exception: TimeoutException) : Runnable {
    val resumed = AtomicBoolean(false)
    override fun run() {
        DebugLog.logWarning("PhotoRender: photo timeout");
        if (resumed.compareAndSet(false, true)) continuation.resumeWithException(exception)
    }
}
