package com.vallaza.ARYamaNavi

import androidx.exifinterface.media.ExifInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.reflect.Field
import java.nio.ByteOrder
import java.util.HashMap

/**
 * Helper for clearing EXIF date/time tags and for reading and restoring
 * the internal attribute maps and byte order of an [ExifInterface]
 * through reflection.
 */
class ExifTagHelper {
	/** EXIF date/time tags cleared by [clearDateTags]. */
	private val dateTimeTags = arrayOf(
		"DateTime",
		"SubSecTime",
		"GPSDateStamp",
		"GPSTimeStamp",
		"DateTimeOriginal",
		"SubSecTimeOriginal",
		"DateTimeDigitized",
		"SubSecTimeDigitized",
	)

	/**
	 * Locates a declared field on [exif] by name, sets it accessible,
	 * and returns it — or null if the name does not exist.
	 */
	private fun findField(exif: ExifInterface, name: String): Field? = try
	{
		exif.javaClass.getDeclaredField(name).apply {
			isAccessible = true
		}
	}
	catch (e: NoSuchFieldException)
	{
		// A missing field is recorded here and reported as null, so every caller silently skips
		// its read or write.
		FirebaseCrashlytics.getInstance().recordException(e)
		null
	}

	/**
	 * Reads the value stored in [field] from [exif].
	 * Returns null if the field is not accessible.
	 */
	private fun readField(exif: ExifInterface, field: Field): Any? = try
	{
		field.get(exif)
	}
	catch (e: IllegalAccessException)
	{
		FirebaseCrashlytics.getInstance().recordException(e)
		null
	}

	/**
	 * Sets mExifByteOrder on [exif] via reflection.
	 */
	private fun setByteOrder(exif: ExifInterface, byteOrder: ByteOrder)
	{
		val field = findField(exif, "mExifByteOrder") ?: return
		try
		{
			field.set(exif, byteOrder)
		}
		catch (e: IllegalAccessException)
		{
			e.printStackTrace()
			FirebaseCrashlytics.getInstance().recordException(e)
		}
	}

	/**
	 * Returns the raw array of attribute maps (one per IFD) from [exif].
	 * Returns null if the field cannot be located, is not accessible
	 * or does not hold an array.
	 */
	@Suppress("UNCHECKED_CAST")
	fun getAttributeMaps(exif: ExifInterface): Array<HashMap<String, Any>>? {
		val field = findField(exif, "mAttributes") ?: return null
		val value = readField(exif, field) ?: return null
		// Only the outer array type is checked; the element map types are assumed and a mismatch
		// would surface later as a ClassCastException at the caller.
		return if (value.javaClass.isArray) value as Array<HashMap<String, Any>> else null
	}

	/**
	 * Returns the [ByteOrder] currently set on [exif], or null if the field
	 * is not found.
	 */
	fun getByteOrder(exif: ExifInterface): ByteOrder? {
		val field = findField(exif, "mExifByteOrder") ?: return null
		return readField(exif, field) as? ByteOrder
	}

	/**
	 * Nulls out [tagNames] in-place via [ExifInterface.setAttribute]
	 * with a null value.
	 */
	fun clearTags(exif: ExifInterface?, tagNames: Array<String>) {
		if(exif == null)
		{
			return
		}

		// Setting a tag to null removes it; an empty array leaves exif unchanged.
		tagNames.forEach{ tag ->
			exif.setAttribute(tag, null)
		}
	}

	/**
	 * Nulls out all EXIF date/time tags from [exif] in-place.
	 */
	fun clearDateTags(exif: ExifInterface?)
	{
		clearTags(exif, dateTimeTags)
	}

	/**
	 * Restores [saved] attribute maps and [originalByteOrder] onto [exif],
	 * keeping its current ImageWidth/ImageLength and dropping thumbnail tags.
	 */
	fun restoreAttributes(
		exif: ExifInterface?,
		saved: Array<HashMap<String, Any>>?,
		originalByteOrder: ByteOrder?
	) {
		if(exif == null)
		{
			return
		}

		// Preserve current ImageWidth/ImageLength
		val currentWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
		val currentHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

		val current = getAttributeMaps(exif)
		// With nothing to restore, exif is left untouched apart from the reads above.
		if(saved == null || current == null)
		{
			return
		}

		// Restore original byte order before writing the saved values.
		originalByteOrder?.let { setByteOrder(exif, it) }

		// Write saved values back into the existing map objects in-place.
		val count = minOf(saved.size, current.size)
		// Only the first min(saved, current) maps are replaced; any extra current maps keep their
		// entries.
		for (i in 0 until count) {
			// Clearing first ensures keys absent from the saved map do not survive; the map
			// objects themselves are reused because exif still holds them.
			current[i].clear()
			current[i].putAll(saved[i])
		}

		// Put the preserved ImageWidth/ImageLength back.
		exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, if (currentWidth != 0) currentWidth.toString() else null)
		exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, if (currentHeight != 0) currentHeight.toString() else null)

		// Drop thumbnail tags.
		exif.setAttribute("ThumbnailImageWidth", null)
		exif.setAttribute("ThumbnailImageLength", null)
		exif.setAttribute("ThumbnailImage", null)
	}
}
