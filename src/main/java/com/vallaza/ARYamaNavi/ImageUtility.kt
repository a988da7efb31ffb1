/*
 * Converts a camera Image in YUV_420_888 layout to an ARGB_8888 Bitmap. copyYuvPlanes passes each
 * of the three planes, with its crop offset and strides, to the native Yuv2BmpCpp, which fills one
 * packed buffer. toBitmap then runs that buffer through RenderScript's YUV-to-RGB intrinsic and
 * closes the wrapped image.
 */
package com.vallaza.ARYamaNavi

import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking

class ImageUtility(private val image: Image, private val context: Context) {
	private external fun Yuv2BmpCpp(chromaSampling: Int, inputBuf: ByteBuffer, outputBuf: ByteArray, offset: Int, width: Int, height: Int, cropTop: Int, cropLeft: Int, chromaPixelStride: Int, chromaRowStride: Int)

	// Copies the three YUV planes of the cropped image into one buffer via native code
	private fun copyYuvPlanes(image: Image): ByteBuffer {
		val cropRect = image.cropRect
		val imageWidth = cropRect.width()
		val imageHeight = cropRect.height()

		val planes = image.planes
		// The size uses the format's 12 bits per pixel, so a 640x480 crop needs 640*480*12/8 =
		// 460800 bytes.
		val yuvBytes = ByteBuffer.allocateDirect(imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8)

		for(planeIndex in 0 until 3) {
			val buffer = planes[planeIndex].buffer
			val rowStride = planes[planeIndex].rowStride
			val pixelStride = planes[planeIndex].pixelStride
			// Chroma planes are subsampled by two, so the crop top and left are halved; for
			// example, top 10, left 20, rowStride 640 and pixelStride 2 give 5*640 + 10*2 = 3220.
			val chromaCrop = if(planeIndex == 0) 0 else 1
			val bufferIndex = (cropRect.top shr chromaCrop) * rowStride + (cropRect.left shr chromaCrop) * pixelStride

			Yuv2BmpCpp(planeIndex, buffer, yuvBytes.array(), bufferIndex, imageWidth, imageHeight, cropRect.top, cropRect.left, pixelStride, rowStride)
		}

		return yuvBytes
	}

	fun toBitmap(): Bitmap {
		val yuvBytes = copyYuvPlanes(image)
		lateinit var bitmap: Bitmap

		// The calling thread waits until this block finishes, so bitmap is assigned before it is
		// returned.
		runBlocking(Dispatchers.Main) {
			// Invoke RenderScript
			val rs = RenderScript.create(context)
			bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
			val allocationRgb = Allocation.createFromBitmap(rs, bitmap)
			val allocationYuv = Allocation.createSized(rs, Element.U8(rs), yuvBytes.array().size)
			allocationYuv.copyFrom(yuvBytes.array())
			val scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
			scriptYuvToRgb.setInput(allocationYuv)
			scriptYuvToRgb.forEach(allocationRgb)
			allocationRgb.copyTo(bitmap)

			// Free
			scriptYuvToRgb.destroy()
			allocationYuv.destroy()
			allocationRgb.destroy()
			rs.destroy()
			// The image cannot be read after toBitmap returns, so each instance converts only
			// once.
			image.close() // release the image
		}

		return bitmap
	}
}
