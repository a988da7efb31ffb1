/*
 * Downloads content over HTTPS into memory, either in one blocking read or in chunks with progress
 * reports. downloadWithProgress reads up to 16 KiB at a time, appends each chunk to the result and
 * reports the running byte total. Between chunks it yields briefly so the coroutine can be
 * cancelled, and a cancelled download returns null.
 */
package com.vallaza.ARYamaNavi

import android.webkit.WebView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.URL
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.delay

object Downloader {
    fun configureWebView(webview: WebView){
        // no settings are applied to the web view
    }

    /**
     * Blocks the calling thread until the whole body is read, and any I/O error reaches the
     * caller.
     */
    fun fetchBytes(urlstr:String):ByteArray{
        val url = URL(urlstr)
        val bytes = url.readBytes()
        return bytes
    }
    suspend fun downloadWithProgress(url_param: String, onProgress: (Int) -> Unit): ByteArray? {
        val url = URL(url_param)
        // The cast requires an https URL, because an http URL gives a connection that fails this
        // cast with ClassCastException.
        val connection = url.openConnection() as HttpsURLConnection
        val inputStream = connection.inputStream
        val buffer = ByteArray(16 * 1024)
        var dataBytes: ByteArray? = ByteArray(0)
        var loadedBytes = 0

        inputStream.use {
            try {
                while (true) {
                    val size = it.read(buffer)
                    if (size <= 0) {
                        break
                    }
                    // copyOf(size) trims the buffer to the bytes this read filled, so a last read
                    // of 100 bytes adds 100 bytes, not 16384.
                    dataBytes = dataBytes?.plus(buffer.copyOf(size))
                    loadedBytes += size
                    try {
                        // loadedBytes is cumulative: reads of 16384 and then 5000 bytes report
                        // 16384 and then 21384. An exception thrown by the callback is logged and
                        // does not stop the download.
                        onProgress(loadedBytes)
                    }
                    catch (e: Exception){
                        DebugLog.logError(e.toString())
                        FirebaseCrashlytics.getInstance().recordException (e)
                    }
                    // forcibly suspend the coroutine
                    delay(1)
                }
            }
            catch (e: CancellationException) {
                // a cancelled download returns no data
                dataBytes = null
            }
        }
        // Null only when the loop was cancelled; otherwise the full body, which is empty if the
        // stream gave no data.
        return dataBytes
    }

}
