package com.vallaza.ARYamaNavi

import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Reports a single-finger tap (short press, little movement) to the listener on its ACTION_UP.
 */
class TapDetector(private val listener: TapListener) {
    interface TapListener {
        fun onTapped(e: MotionEvent)
    }

    private var downX = 0f
    private var downY = 0f
    private var multi = false

    /**
     * Returns true when the event completes a tap; the event is then consumed.
     */
    fun detect(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                multi = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> multi = true
            MotionEvent.ACTION_UP -> {
                if (!multi && e.eventTime - e.downTime < ViewConfiguration.getLongPressTimeout()
                    && abs(e.x - downX) < 20f && abs(e.y - downY) < 20f) {
                    listener.onTapped(e)
                    return true
                }
            }
        }
        return false
    }
}
