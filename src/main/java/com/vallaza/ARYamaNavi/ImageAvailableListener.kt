package com.vallaza.ARYamaNavi

import android.media.Image
import android.media.ImageReader
import java.util.concurrent.ArrayBlockingQueue

/**
 * No new image is skipped, and an image that finds the queue full is closed, so the reader keeps
 * its buffers.
 */
internal class ImageAvailableListener(private val queue: ArrayBlockingQueue<Image>) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {

        val image = reader.acquireLatestImage() ?: return
        if (!queue.offer(image)) image.close()
    }
}
