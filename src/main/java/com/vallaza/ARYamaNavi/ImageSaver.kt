/*
 * Writes a bitmap as a JPEG into the gallery as soon as it is constructed, then lets the caller
 * edit its EXIF data and either keep or delete the image. On Android Q and later it inserts a
 * MediaStore entry under DCIM/<app name>, writes through the content resolver and then clears
 * IS_PENDING. On older versions it writes tmp.jpg on external storage and only records the final
 * DCIM path. Call edit after construction and commit last: commit discards when discard is true,
 * and otherwise, on older versions, renames the temp file into place and starts a media scan
 * before showing the path.
 */
package com.vallaza.ARYamaNavi

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ImageSaver(private val bitmap: Bitmap, private val appContext: Context,private val discard:Boolean) {
    /**
     * Content or file URI of the written image. It is null before a successful save and after a
     * scoped-storage discard.
     */
    private var savedUri: Uri? = null
    /**
     * Private and only ever false here, so the storage branch depends on the SDK version alone.
     */
    private var forceLegacyStorage = false
    /**
     * On Q and later, both paths hold the MediaStore URI path. Below Q, filePath is the final DCIM
     * file and tempPath is the tmp.jpg that is written first.
     */
    private var filePath = ""
    private var tempPath = ""
    @Throws(IOException::class)
    private fun saveBitmap() {

        val appdir = appContext.resources.getString(R.string.app_name)

        // The name comes from the current time down to milliseconds, so two saves in the same
        // millisecond get the same name.
        val filename = SimpleDateFormat("yyyyMMdd_HHmmssSS").format(
            Date()
        )

        // if supports scoped storage
        if (Build.VERSION.SDK_INT >= /*Q*/Build.VERSION_CODES.Q &&
            forceLegacyStorage == false
        ) {
            // get uri from media provider
            val contentResolver = ARYamaNaviActivity.instance.contentResolver
            val values = ContentValues()

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // IS_PENDING 1 keeps the entry hidden from other apps until the write finishes; it is
            // reset to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)

            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/$appdir")

            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            DebugLog.logInfo("URI:!${uri?.path}")

            // Throws NullPointerException if insert returned null; the init block catches it and
            // shows an error toast.
            filePath = uri?.path !!
            tempPath = uri.path!!
            savedUri = uri
            // output stream
            contentResolver.openOutputStream(uri).let {
                if (it != null) {
                    // The quality preference is stored as a float and truncated, so 95.7 becomes
                    // quality 95; 95 is used when the preference is unset.
                    var quality = PreferenceManager.getDefaultSharedPreferences(appContext).getFloat("sliderPhotoQuality",95f).toInt()
                    bitmap.compress(Bitmap.CompressFormat.JPEG,quality, it)}
                it?.flush()
                it?.close()
            }
            // clear content values
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            // Publishes the finished image by clearing the pending flag.
            contentResolver.update(uri,values,null,null)
        } else {
            @Suppress("DEPRECATION")
            val file = File(Environment.getExternalStorageDirectory(),"tmp.jpg")
            // The JPEG goes first to tmp.jpg in the external storage root; commit later renames it
            // to the DCIM path.
            val fos = FileOutputStream(file)
            tempPath = file.absolutePath
            val localfolder = File(
                Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString() + File.separator + appdir
            )
            DebugLog.logInfo("URI:$localfolder")
            if (!localfolder.exists()){
                localfolder.mkdirs()
            }
            // find external sdcard path
            var location = localfolder.toString()
            // If mkdirs failed, the code looks for an app DCIM directory whose volume root appears
            // in SECONDARY_STORAGE. For example, /storage/sdcard1/Android/data/... splits to
            // /storage/sdcard1, which then becomes the target folder.
            if (localfolder.exists() == false){
                val sdcardPath = System.getenv("SECONDARY_STORAGE")
                for (filepath in appContext.getExternalFilesDirs(
                    Environment.DIRECTORY_DCIM)) {
                    val a_path = filepath.absolutePath
                    val external_sdcard_path = a_path.split("/Android")[0]
                    if (sdcardPath?.contains(external_sdcard_path) == true){
                        // get abs path
                        val externpath = File(external_sdcard_path)
                        if (externpath.exists() ) {
                            location = externpath.absolutePath
                            break
                        }
                    }
                }

            }

            // Only fixes the final name. No bytes are written here until commit renames the temp
            // file to it.
            val imagefile = File(location,filename + ".jpg")
            filePath = imagefile.path
            savedUri =  Uri.fromFile(imagefile)
            // write the image
            var quality = PreferenceManager.getDefaultSharedPreferences(appContext).getFloat("sliderPhotoQuality",95f).toInt()
            bitmap.compress(Bitmap.CompressFormat.JPEG,quality,fos)
            fos.flush()
            fos.close()
        }
    }

    /**
     * On Q and later, deletes the MediaStore row and clears savedUri, so a second call does
     * nothing. Below Q, deletes both the final and the temp file, skipping any that are absent.
     */
    fun discardOutput(){
        try {
            if (Build.VERSION.SDK_INT >= /*Q*/Build.VERSION_CODES.Q &&
                forceLegacyStorage == false) {
                // at Android Q and later, the image is inside scoped storage
                val contentResolver = ARYamaNaviActivity.instance.contentResolver
                savedUri?.let{
                    contentResolver?.delete(it,null,null)
                    savedUri = null
                }
            }
            else {
                // below Android Q, the image is saved in normal storage
                // get saved file
                val saved_file = File(filePath)
                // delete the saved file if it exists
                if (saved_file.exists() == true){
                    saved_file.delete()
                }
                // delete temp file
                val temp_file = File(tempPath)
                if (temp_file.exists() == true){
                    temp_file.delete()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException (e)
        }

    }

    /**
     * On Q and later, the image is already in place, so only the toast remains.
     */
    fun commit(){
        try {
            if (discard){
                discardOutput()
            }
            else{
                if (Build.VERSION.SDK_INT < /*Q*/Build.VERSION_CODES.Q ||
                    forceLegacyStorage == true){
                    val temp_file = File(tempPath)
                    val saved_file = File(filePath)
                    temp_file.renameTo(saved_file)
                    // scan media file
                    MediaScannerConnection.scanFile(appContext, arrayOf(filePath), null,null)
                }
                Toaster.show("Saved:" + filePath)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException (e)
        }
    }

    fun getSavedUri(): Uri?{
        return savedUri
    }

    /**
     * Below Q, this edits the temp file, so it must run before commit renames it. ExifTagHelper
     * runs after the callback, so its changes apply on top of the callback's.
     */
    fun edit(func:(ExifInterface) -> Unit){
        try {
            if (Build.VERSION.SDK_INT >= /*Q*/Build.VERSION_CODES.Q &&
                forceLegacyStorage == false) {
                // at Android Q and later, the image is inside scoped storage
                val contentResolver = appContext.contentResolver
                // Needs savedUri; if saving failed, it is null and the !! throws, which the catch
                // below reports as a toast.
                val fd = contentResolver?.openFileDescriptor(savedUri!!,"rw")
                val fileDescriptor = fd?.fileDescriptor
                var exif = ExifInterface(fileDescriptor!!)
                func(exif)
                val helper = ExifTagHelper()
                helper.clearDateTags(exif)
                exif.saveAttributes()
                fd!!.close()

            }
            else {
                val exif = ExifInterface(File(tempPath))
                func(exif)
                val helper = ExifTagHelper()
                helper.clearDateTags(exif)
                exif.saveAttributes()
            }
        }
        catch (e: Exception){
            Toaster.show("Error:" + e.message)
            FirebaseCrashlytics.getInstance().recordException (e)
        }
    }
    /**
     * Saving happens on construction. Failures are reported, not rethrown, so the object still
     * exists with savedUri possibly null and filePath possibly empty in the error toast.
     */
    init {
        try{
            saveBitmap()
        }
        catch (e: IOException) {
            DebugLog.logError(e.toString())
            e.printStackTrace()
            Toaster.show("Error:" + filePath)
            FirebaseCrashlytics.getInstance().recordException (e)
        }
        catch (e: Exception) {
            e.printStackTrace()
            Toaster.show("Error:"+ filePath)
            FirebaseCrashlytics.getInstance().recordException (e)
        }
    }

}
