package com.vallaza.ARYamaNavi

import android.media.Image
import android.media.ImageReader
import java.util.concurrent.ArrayBlockingQueue

/**
 * add throws if the queue is full or the image is null, instead of waiting.
 */
internal class ImageAvailableListener(private val queue: ArrayBlockingQueue<Image>) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {

        val image = reader.acquireLatestImage()
        queue.add(image)
    }
}
