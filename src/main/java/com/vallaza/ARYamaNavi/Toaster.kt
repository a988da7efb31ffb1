package com.vallaza.ARYamaNavi

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference

/**
 * Constructing any Toaster replaces the shared context for every caller. Only a weak reference is
 * kept, so the context can still be collected while toasts are idle.
 */
class Toaster(context: Context) {
    init {
        contextref = WeakReference(context)
    }
    companion object {
        /**
         * One shared toast, so each new message cancels the previous one instead of queueing
         * behind it.
         */
        private var toast: Toast? = null

        lateinit var contextref: WeakReference<Context>

        /**
         * JvmStatic lets Java callers use Toaster.set without going through Companion. It behaves
         * exactly like show.
         */
        @JvmStatic
        fun set(s: String) {
            show(s)
        }

        private fun cancelToast(t: Toast?){
            t?.cancel()
        }

        /**
         * Runs on the main thread via post. It repeats the direct branch in show, so keep the
         * gravity, offsets and margins of both in step.
         */
        private fun showToastOnMain(context: Context, text: String) {
            toast?.cancel()
            val t = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            t.setGravity(Gravity.START or Gravity.BOTTOM, 50, -100)
            t.setMargin(.1f,.06f)
            t.show()
            toast = t
        }

        fun cancel() {
            try{
                // Check if the current thread is the main thread
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    // We are on the main thread, cancel the Toast directly
                    toast?.cancel()
                } else {
                    // We are not on the main thread, post a runnable to the main thread. The toast
                    // is taken now, because toast is cleared below before the runnable runs.
                    val t = toast
                    Handler(Looper.getMainLooper()).post{
                        cancelToast(t)
                    }
                }
            }
            catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e) // Record the exception without terminating the app
            }
            toast = null
        }

        fun show(text: String) {
            // Log the message to Firebase Crashlytics
            FirebaseCrashlytics.getInstance().log("Toast:$text")

            // Use a try-catch block to handle any exceptions that may occur
            try {
                // Get the weak reference to the context
                val weakReference = contextref
                // If no Toaster was ever constructed, reading contextref throws and the catch
                // below records it. If the context has been collected, the text is only logged.
                val context = weakReference.get()

                // Check if the context is not null
                if (context != null) {
                    // Check if the current thread is the main thread
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        // We are on the main thread, cancel any existing toast and show a new one directly
                        toast?.cancel()
                        val t = Toast.makeText(context, text, Toast.LENGTH_SHORT)
                        t.setGravity(Gravity.START or Gravity.BOTTOM, 50, -100)
                        t.setMargin(.1f,.06f)
                        t.show()
                        toast = t
                    } else {
                        // We are not on the main thread, post a runnable to the main thread
                        Handler(Looper.getMainLooper()).post{
                            // The context is captured here, so it is held strongly until the
                            // posted runnable runs.
                            showToastOnMain(context, text)
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e) // Record the exception without terminating the app
            }
        }
    }
}
