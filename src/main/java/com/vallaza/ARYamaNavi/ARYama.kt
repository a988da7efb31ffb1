package com.vallaza.ARYamaNavi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.URL
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ARYama(fragment: ARYamaNaviFragment):
    ScaleGestureDetector.SimpleOnScaleGestureListener(),
    CoroutineScope,
    TapDetector.TapListener,
    RotationDetector.RotationListener
{
    companion object {
        /**
         * These lateinit fields throw UninitializedPropertyAccessException if used before the
         * first ARYama is constructed.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: ARYama
        lateinit var resources: Resources
        lateinit var packageName: String
        lateinit var cachePath: String
        lateinit var datahost: String
        lateinit var dataPath: String

        @JvmStatic
        fun AnalyticsLog(event:String, action:String, param:String) {
            val bundle = Bundle()
            bundle.putString(action, param)
            FirebaseAnalytics.getInstance(instance.activity).logEvent(event,bundle)
        }
        @JvmStatic
        fun CrashlyticsLog(log:String) {
            FirebaseCrashlytics.getInstance().log(log)
        }
        @JvmStatic
        fun CrashlyticsRecordException(message:String) {
            val error = RuntimeException(message)
            FirebaseCrashlytics.getInstance().recordException(error)
        }
        @JvmStatic
        fun isEmulator(): Boolean {
            // This is a heuristic on build strings. Any one match counts as an emulator.
            return (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MODEL.contains("sdk_phone_armv7")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || Build.PRODUCT == "google_sdk" || Build.PRODUCT == "sdk_gphone_x86")
        }
        @JvmStatic
        fun getLanguages(): Array<Any> {
            val languages = mutableListOf<Any>()
            // Below API 24 only the default locale is returned. From API 24, all user locales are
            // returned in preference order.
            if (Build.VERSION.SDK_INT < 24) {
                val langCode = Locale.getDefault().language
                languages.add(langCode)
            } else {
                val localeList = LocaleList.getDefault()
                val listSize = localeList.size()
                for (i in 0 until listSize) {
                    val langCode = localeList[i].language
                    languages.add(langCode)
                }
            }
            return languages.toTypedArray()
        }
        @JvmStatic
        fun readURL(obj: Any, url:String) {
            DebugLog.logWarning("readURL:$url")
            instance.launch {
                readUrlInBackground(obj,url)
            }
        }
        /**
         * If the read throws, setReadDataCpp is not called. obj is passed back unchanged so native
         * code can match the reply.
         */
        private suspend fun readUrlInBackground(obj: Any, url: String) {
            withContext(Dispatchers.IO) {
                val data = URL(url).readBytes()
                instance.setReadDataCpp(obj, data)
            }
        }
        @JvmStatic
        fun getString(name: String): String {
            // When no string resource has this name, the name itself is returned.
            val resourceId = resources.getIdentifier(name, "string", packageName)
            return if (resourceId == 0) {
                name
            } else {
                resources.getString(resourceId)
            }
        }
        var notificationID = 0
        @JvmStatic
        fun initNotifications() {
            // Restarting at 0 makes this run's alarms overwrite the previous run's PendingIntents
            // code by code.
            notificationID = 0
        }
        private var initCount = 0
        @JvmStatic
        fun addNotification(delay: Int, title: String, detail: String, appear:Int, cls:String, obj:String) {
            DebugLog.logWarning("\u901a\u77e5:[$delay]$title/$detail")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.add(Calendar.SECOND, delay)
            val context = instance.fragment.requireContext()
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra(AlarmReceiver.notificationIdKey, notificationID)
                putExtra(AlarmReceiver.contentKey, title)
                putExtra(AlarmReceiver.detailKey, detail)
                putExtra(AlarmReceiver.timingKey, appear)
                putExtra(AlarmReceiver.classKey, cls)
                putExtra(AlarmReceiver.objectKey, obj)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                notificationID,
                intent,
                pendingIntentFlag)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // appear 0 gives an inexact, non-waking alarm. Any other value asks for a wakeup
            // alarm, exact where the platform allows.
            if (appear == 0) {
                alarmManager.set(
                    AlarmManager.RTC,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                if (Build.VERSION.SDK_INT < 23) {
                    alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                } else {
                    // From API 31, exact alarms without the exact-alarm permission throw
                    // SecurityException, so this falls back to the inexact while-idle variant.
                    if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                    }
                }
            }
            // The ID is both the request code and the extra, so it advances only after the alarm
            // is set. Each call then gets its own PendingIntent.
            notificationID += 1
        }
        @JvmStatic
        fun finishNotifications() {
            val context = instance.fragment.requireContext()
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val oldID = sharedPreferences.getInt("notificationNum",0)
            with (sharedPreferences.edit()) {
                putInt("notificationNum", notificationID)
                apply()
            }
            // The counter is saved before the cancel loop runs. Request codes 0 until
            // notificationID were reused this run and replaced through FLAG_UPDATE_CURRENT, so
            // only the codes from notificationID up to the previous run's count still hold stale
            // alarms. For example, a saved count of 5 and 3 scheduled now cancels codes 3 and 4.
            // When oldID is at most notificationID the loop is empty.
            val intent = Intent(context, AlarmReceiver::class.java)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancel the alarms left over from the previous run
            for (i in notificationID until oldID) {
                // A PendingIntent matches on request code and Intent component, not extras, so
                // this bare Intent finds the alarm scheduled with the full extras.
                alarmManager.cancel(
                    PendingIntent.getBroadcast(
                        context,
                        i,
                        intent,
                        if (Build.VERSION.SDK_INT >= 23) {
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        } else {
                            PendingIntent.FLAG_CANCEL_CURRENT
                        }
                    )
                )
            }
        }
        @JvmStatic
        fun stringFromNumber(format:String, number:Double): String {
            // The pattern uses DecimalFormat syntax with the default locale's symbols.
            return DecimalFormat(format).format(number)
        }
        @JvmStatic
        fun test(array: Array<String>){
            for (s in array){
                DebugLog.logDebug("test:$s")
            }
        }
        @JvmStatic
        fun getDateTimeString(date: Int, time: Int, lon: Long):String {
            val d = Date(lon)
            val dateStr = when (date) {
                1 -> {
                    DateFormat.getDateInstance(DateFormat.SHORT).format(d)
                }
                2 -> {
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(d)
                }
                3 -> {
                    DateFormat.getDateInstance(DateFormat.LONG).format(d)
                }
                4 -> {
                    DateFormat.getDateInstance(DateFormat.FULL).format(d)
                }
                else -> {""}
            }
            // The separator depends only on both arguments being nonzero.
            val space = if (date != 0 && time != 0) " " else ""
            val timeStr = when (time) {
                1 -> {
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(d)
                }
                2 -> {
                    DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d)
                }
                3 -> {
                    DateFormat.getTimeInstance(DateFormat.LONG).format(d)
                }
                4 -> {
                    DateFormat.getTimeInstance(DateFormat.FULL).format(d)
                }
                else -> {""}
            }
            return "$dateStr$space$timeStr"
        }
        @JvmStatic
        fun cameraPause() {
            instance.fragment.onPauseCamera()
        }
        @JvmStatic
        fun cameraPlay() {
            instance.fragment.onPlayCamera()
        }
        @JvmStatic
        fun cameraShot() {
            instance.fragment.cameraShot()
        }
        @JvmStatic
        fun cameraStill() {
            instance.fragment.cameraStill()
        }
        @JvmStatic
        fun nonuseCompass() {
            instance.activity.NonuseCompass()
        }
        @JvmStatic
        fun useCompass() {
            instance.activity.UseCompass()
        }
        @JvmStatic
        fun startFollowLocation() {
            // Following starts only when location services are on. The flag is set before updates
            // begin.
            if (instance.locationManager.checkLocationService()) {
                LocationManager.setIntentLocationUsed(false)
                LocationManager.setFollow(true)
                instance.locationManager.startUpdateLocation()
            }
        }
        @JvmStatic
        fun stopFollowLocation() {
            DebugLog.logWarning("stoplocation:stopFollowLocation")
            LocationManager.setFollow(false)
            instance.locationManager.stopUpdateLocation()
        }
        @JvmStatic
        fun switchView() {
            instance.switchViewCpp()
        }
        @JvmStatic
        fun refresh() {
            instance.activity.setNotificationCpp("UpdateNotification")
        }
        @JvmStatic
        fun timeoutLocation() {
            instance.locationManager.timeoutLocation()
        }
    }
    @Volatile private var valid = false
    fun onViewCreated() {
        valid = true
        initCount++
        DebugLog.logVerbose("init : $initCount")
        DebugLog.logWarning("handler:$handler")
    }

    fun onPause() {
        // This removes the frame loop runnable too, and onResume reposts it.
        handler.removeCallbacksAndMessages(null)
        instance.locationManager.stopUpdateLocation()
    }
    fun onResume(){

        handler.post(frameLoop)

        // While intent data is present, location following is not resumed, so live fixes cannot
        // replace the intent location.
        if (LocationManager.isIntentLocationUsed()) return
        if (LocationManager.isFollow()){
            DebugLog.logWarning("Location updates resumed.")
            startFollowLocation()
        }
    }
    fun onDestroy() {
        DebugLog.logVerbose("--- ARYama Destroy Handler Start ---")
        valid = false
        handler.removeCallbacksAndMessages(null)
        job.cancel()
        locationManager.onDestroy()
        // Pending-frame flags are cleared along with the stopped loop.
        onDrawF[0] = false
        onDrawF[1] = false
    }
    private var velocityTracker: VelocityTracker? = null
    private var beganX = 0.0f
        private var beganY = 0.0f
        private var touchCount = 0
        private var edge = false
        fun onTouch(view: View?, event: MotionEvent?): Boolean {
            val w = view!!.width.toFloat()
            val h = view.height.toFloat()
            if (event!!.action != MotionEvent.ACTION_MOVE) {
                DebugLog.logVerbose("Touch:" + event.action + " / " + event.pointerCount)
            }
            // Extra-pointer down and up events are folded into plain DOWN and UP so that the logic
            // below treats them alike.
            val action =
                when (event.action) {
                    MotionEvent.ACTION_POINTER_DOWN,
                    MotionEvent.ACTION_POINTER_2_DOWN -> {
                        MotionEvent.ACTION_DOWN
                    }
                    MotionEvent.ACTION_POINTER_UP,
                    MotionEvent.ACTION_POINTER_2_UP -> {
                        MotionEvent.ACTION_UP
                    }
                    else -> {
                        event.action
                    }
                }
        if (action == MotionEvent.ACTION_DOWN) {
            beganX = event.x
            beganY = event.y
            DebugLog.logVerbose("onTouch:ACTION_DOWN:$beganX, $beganY")
            touchCount = event.pointerCount
            val rx = event.x / w
            val ry = event.y / h
            // A touch starting within 5% of the view border counts as an edge touch.
            if (rx < 0.05 || 0.95 < rx || ry < 0.05 || 0.95 < ry) {
                edge = true
            } else {
                edge = false
            }
            val tracker = velocityTracker
            if (tracker == null) {
                velocityTracker = VelocityTracker.obtain()
            } else {
                tracker.clear()
            }
        }
        velocityTracker?.addMovement(event)
        // Dropping from a multi-finger start to a single finger ends the gesture in native code.
        if (action == MotionEvent.ACTION_UP && touchCount >= 2 && event.pointerCount == 1) {
            DebugLog.logWarning("gesture cancel $touchCount ")
            handleEndGestureCpp()
        }
        // Edge touches still feed the velocity tracker, but they are consumed here and never reach
        // the pan handler.
        if (edge) {
            return true
        }
        val dx = event.x - beganX
        val dy = event.y - beganY
        // Lifting one finger while others stay down ends the pan step here and nothing is sent to
        // native code.
        if (event.pointerCount >= 2 && action == MotionEvent.ACTION_UP) {
            if (event.action == MotionEvent.ACTION_POINTER_UP) {
                // continue the pan from the second pointer
                beganX = event.getX(1) - dx
                // Rebasing by the current dx/dy keeps the delta unchanged when pointer 1 becomes
                // the tracked one, so the next move does not jump.
                beganY = event.getY(1) - dy
            }
            return false
        }
        var vx = 0.0f
        var vy = 0.0f
        val tracker = velocityTracker
        if (tracker != null) {
            // Units of 1 give velocities in pixels per millisecond, read for pointer 0 only.
            tracker.computeCurrentVelocity(1)
            vx = tracker.getXVelocity(0)
            vy = tracker.getYVelocity(0)
            // The tracker is returned to the pool only when the last finger lifts, and the next
            // ACTION_DOWN obtains a new one.
            if (action == MotionEvent.ACTION_UP && event.pointerCount == 1) {
                tracker.recycle()
                velocityTracker = null
            }
        }
        handlePanGestureCpp(event.x, event.y, dx, dy, vx, vy, action, touchCount)
        // This returns false for any gesture that began with two or more pointers.
        return touchCount <= 1
    }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            DebugLog.logWarning("onScale:"+detector.timeDelta)
            // An event with zero timeDelta only records the focus. Later events zoom about that
            // stored pivot, not the moving focus.
            if (detector.timeDelta>0) {
                setZoomCpp(detector.scaleFactor, pivotX, pivotY)
            } else {
                pivotX = detector.focusX
                pivotY = detector.focusY
            }
            return true
        }
        var pivotX = 0.0f
        var pivotY = 0.0f
        override fun onTapped(e: MotionEvent) {
            tapGestureCpp(e.x, e.y)
        }
        override fun onRotate(detector: RotationDetector?) {
            if (detector == null) {
                return
            }
            val x = detector.rotationX()
            val y = detector.rotationY()
            val z = detector.rotationZ()
            setRotateCpp(x,y,z)
        }

    @Volatile private var onDrawF = booleanArrayOf(false,false)
    // n indexes onDrawF: 0 is the main view and 1 the UI, matching finishDisplayMain and
    // finishDisplayUI. Any other n throws. While the fragment is hidden, no flag is set, so the
    // frame loop is not held back.
    fun setNeedsDisplay(n: Int): Boolean {
        if (fragment.isVisible) {
            onDrawF[n] = true
            fragment.setNeedsDisplay(n)
            return true
        }
        return false
    }
    fun finishDisplayMain() {
        onDrawF[0] = false
    }
    fun finishDisplayUI() {
        onDrawF[1] = false
    }

    private var mutex = Mutex(false)
    var updateTimeF = true
    private var skipCount = 0
    val frameLoop = object: Runnable {
        override fun run() {
            // tryLock never blocks. If a tick is already running, this one returns without
            // reposting, so at most one chain of ticks continues.
            if (!mutex.tryLock()) {
                return
            }
            if (useConsole) {
                Console.flush()
            }
            val frameStart = System.currentTimeMillis()
            // A set flag means a requested frame has not reported finishing, so simulation time is
            // not advanced. After 600 skipped ticks the flags are cleared so the loop cannot stall
            // for good. At the 16 ms pace that is roughly 9.6 s.
            if (onDrawF[0] || onDrawF[1]) {
                skipCount += 1
                if (skipCount > 600) {
                    onDrawF[0] = false
                    onDrawF[1] = false
                }
            } else {
                if (updateTimeF) {
                    sec1970 = Date().time/1000.0
                }
                // dtime is added once per tick, not per second. With updateTimeF false, sec1970
                // stays frozen and only the offset moves.
                offset1970 += dtime
                skipCount = 0
                updateCpp(sec1970 + offset1970)
            }
            val elapsed = System.currentTimeMillis() - frameStart
            // Aim for a 16 ms frame, waiting at least 2 ms.
            val sleepTime = max((frameStart + 16) - System.currentTimeMillis(), 2L)
            Console.log("wait:$sleepTime [${elapsed}]  $skipCount")
            handler.postDelayed(this, sleepTime)
            mutex.unlock()
        }
    }
    private lateinit var fadeAnimators: MutableMap<String, ObjectAnimator>
    fun removeAnimation(name: String) {
        // Animation calls are ignored before onViewCreated and after onDestroy. The view is looked
        // up on the calling thread, and only the change is posted to the main looper.
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            view?.clearAnimation()
            // Blinks and fades are property animators, which clearAnimation does not stop.
            fadeAnimators.remove(name)?.cancel()
        }
    }
    fun blinkAnimation(name: String) {
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            view.alpha = 0.0f
            // Keyframes 0, 0, 1, 1 over 2000 ms keep the view hidden for the first third, fade it
            // in, then hold. REVERSE repeats the cycle backwards without end.
            val animator = ObjectAnimator.ofFloat(view, "alpha",
                0.0f, 0.0f, 1.0f, 1.0f
            )
            animator.repeatMode = ValueAnimator.REVERSE
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = 2000
            animator.start()
            fadeAnimators.put(name, animator)?.cancel()
        }
    }
    fun fadeIn(name: String, duration: Float) {
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            val animator = fadeAnimators[name]
            // Listeners are removed before cancel so that the replaced animator's end and cancel
            // callbacks do not fire.
            animator?.removeAllListeners()
            animator?.cancel()
            val alpha = view.alpha
            val fadeIn = ObjectAnimator.ofFloat(view, "alpha",
                alpha, 1.0f
            ).apply {
                // Duration scales with the distance left to cover. For example, 0.5 s from alpha
                // 0.4 gives 1000 × 0.5 × 0.6 = 300 ms.
                this.duration = (1000 * duration * abs(1.0f - alpha)).toLong()
                addListener(FadeInListener(view))
                start()
            }
            fadeAnimators[name] = fadeIn
        }
    }

    private class FadeInListener(private val view: View?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
        }
        override fun onAnimationCancel(animation: Animator){
        }
    }
    fun fadeOut(name: String, duration: Float, delay: Float) {
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            val animator = fadeAnimators[name]
            animator?.removeAllListeners()
            animator?.cancel()
            val alpha = view.alpha
            val fadeOut = ObjectAnimator.ofFloat(view, "alpha",
                alpha, 0.0f
            ).apply {
                // Delay and duration arrive in seconds. For example, duration 0.5 from alpha 0.4
                // gives 200 ms.
                startDelay = (1000 * delay).toLong()
                this.duration = (1000 * duration * abs(alpha)).toLong()
                addListener(FadeOutListener(view))
                start()
            }
            fadeAnimators[name] = fadeOut
        }
    }
    private class FadeOutListener(private val view: View?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
        }
        override fun onAnimationCancel(animation: Animator){
        }
    }

    // These JNI entry points need their native library loaded before the first call, or they throw
    // UnsatisfiedLinkError.
    private external fun updateCpp(simtime: Double)
    private external fun setRotateCpp(x:Float,y:Float,z:Float)
    private external fun setZoomCpp(d:Float, x: Float, y: Float)
    private external fun setIntentLocationCpp(n:Double, e:Double, h:Double, s:String) // From Intent location
    private external fun setPhotoLocationCpp(n:Double, e:Double, h:Double, u:Boolean, s:String) // From photo location
    private external fun setLocationCpp(n:Double, e:Double, h:Double, s:String)
    private external fun handlePanGestureCpp(lx:Float, ly:Float, x:Float, y:Float, vx:Float, vy:Float, action:Int, count:Int)
    private external fun handleEndGestureCpp()
    private external fun tapGestureCpp(x:Float, y:Float)
    private external fun switchViewCpp()
    @JvmName("setReadDataCpp") internal external fun setReadDataCpp(obj:Any?, data:ByteArray)
    fun setText(name: String, text: String) {
        val resourceId = fragment.resources.getIdentifier(name, "id", ARYama.packageName)
        val textView = fragment.view?.findViewById<TextView>(resourceId)
        Handler(Looper.getMainLooper()).post {
            textView?.text = text
        }
    }
    fun setAlpha(name: String, a: Float) {
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", ARYama.packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            // Only the background drawable is changed, not the view's own alpha. For example, a =
            // 0.5 gives 127 out of 255.
            view.background.alpha = (a * 255.0f).toInt()
        }
    }
    fun setRotate(name: String, angle: Float) {
        if (valid == false) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", ARYama.packageName)
        val view = fragment.requireView().findViewById<View?>(resourceId)
        Handler(Looper.getMainLooper()).post {
            view?.rotation = angle
        }
    }

    fun drawCircle(x: Float, y: Float, s: Float, r: Float) {
        fragment.drawCircle(x, y, s, r)
    }
    fun setCenter(x: Float, y: Float) {
        fragment.setCenter(x, y)
    }
    fun setScale(s: Float) {
        fragment.setScale(s)
    }
    fun setHidden(name: String, hidden: Boolean) {
        if (fragment.view == null) {
            return
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", ARYama.packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        Handler(Looper.getMainLooper()).post {
            if (hidden) {
                view.visibility = View.INVISIBLE
            } else {
                // Alpha is reset because a view left faded out would otherwise stay invisible
                // after being shown.
                view.alpha = 1.0f
                view.visibility = View.VISIBLE
            }
        }
    }
    fun getHidden(name: String): Boolean {
        if (fragment.view == null) {
            return false
        }
        val resourceId = fragment.resources.getIdentifier(name, "id", ARYama.packageName)
        val view = fragment.requireView().findViewById<View>(resourceId)
        // GONE and any state other than INVISIBLE count as not hidden.
        if (view.visibility == View.INVISIBLE) {
            return true
        }
        if (view.visibility == View.VISIBLE) {
            return false
        }
        return false
    }

    fun addTime(t: Double) {
        // Offsets accumulate, so two calls of 60 shift the displayed time by 120 s.
        offset1970 += t
        activity.setNotificationCpp("UpdateNotification")
    }
    fun setTime(t: Double) {
        // This freezes the clock at t, and the frame loop stops reading the system time until
        // setTimeDelta or resetTime.
        sec1970 = t
        offset1970 = 0.0
        dtime = 0.0
        updateTimeF = false
        activity.setNotificationCpp("UpdateNotification")
    }
    fun setTimeDelta(t: Double) {
        // Converts a frozen time into live clock plus offset so that sec1970 + offset1970 still
        // equals the frozen value. For example, frozen 1000 with now 1500 gives offset -500, and
        // an offset added while frozen is kept on top of that.
        if (updateTimeF==false) {
            val now = Date().time/1000.0
            offset1970 += sec1970 - now
            sec1970 = now
            updateTimeF = true
        }
        dtime = t
    }
    fun resetTime() {
        offset1970 = 0.0
        dtime = 0.0
        updateTimeF = true
        activity.setNotificationCpp("UpdateNotification")
    }
    var sec1970 = 0.0
    var offset1970 = 0.0
    var dtime = 0.0
    var dheight = 0.0
    private lateinit var locationManager: LocationManager
    val useConsole = false
    // A failed child (a read that throws) is logged; it neither ends the app nor cancels the others.
    private val job = SupervisorJob()
    private val failedChild = CoroutineExceptionHandler { _, e -> DebugLog.logWarning("ARYama job failed: $e") }
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + failedChild
    val handler = Handler(Looper.getMainLooper())
    private var activity: ARYamaNaviActivity
    private var fragment: ARYamaNaviFragment

    private fun onIntentLocationResult(location: Location, locality: String) {
        DebugLog.logVerbose("--- ARYama onLocationResult start ---")
        setIntentLocationCpp(location.latitude, location.longitude, location.altitude, locality) // From Intent location
        setText("locationLabel",locality)
        LocationManager.setIntentLocationUsed(true)
        return
    }

    init{
        // The companion fields are filled first, because the location manager created below and
        // any static helper read them.
        ARYama.instance = this
        this.fragment = fragment
        this.activity = fragment.requireActivity() as ARYamaNaviActivity
        ARYama.resources = activity.resources
        ARYama.packageName = activity.packageName
        ARYama.cachePath = fragment.requireContext().cacheDir.path
        ARYama.dataPath = fragment.requireContext().filesDir.path
        ARYama.datahost = fragment.resources.getString(R.string.URLData)
        sec1970 = Date().time/1000.0
        offset1970 = 0.0
        dtime = 0.0
        dheight = 0.0
        locationManager = LocationManager(activity)
        locationManager.initLocation()
        fadeAnimators = mutableMapOf()
    }

    fun setIntentLocation(newLocation: Location, newLocality: String) {
        // Following is stopped first so that later live fixes do not overwrite the location set
        // here.
        stopFollowLocation()
        // With an empty locality, the location manager resolves one and reports it through the
        // callback. Otherwise the given locality is used directly.
        if (newLocality.length==0){
            locationManager.setIntentLocation(newLocation) { location, locality ->
                this.onIntentLocationResult(location, locality)
            }
        } else {
            onIntentLocationResult(newLocation,newLocality)
        }
    }

    fun openMapMode() {
        fragment.onMapButtonLaunch(fragment)
    }

    fun setPhotoLocation(newLocation: Location, forcePhotoLocation: Boolean) {
        stopFollowLocation()
        locationManager.setPhotoLocation(newLocation) { locality ->
            setPhotoLocationCpp(newLocation.latitude, newLocation.longitude, newLocation.altitude, forcePhotoLocation, locality) // From photo location
        }
    }

    fun setLocation(newLocation: Location) {
        DebugLog.logVerbose("--- ARYama LocationManager initialized ---")
        stopFollowLocation()
        locationManager.setLocation(newLocation) { location, locality ->
            DebugLog.logVerbose("--- ARYama onLocationResult start ---")
            setLocationCpp(location.latitude, location.longitude, location.altitude, locality)
        }
    }
}
