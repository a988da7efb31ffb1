package com.vallaza.ARYamaNavi

import android.view.MotionEvent
import kotlin.math.atan2

/**
 * Two-finger gesture: twisting the fingers turns about z, moving them together turns about x
 * (vertical) and y (horizontal). The values are the change since the previous event.
 */
class RotationDetector(private val listener: RotationListener) {
    interface RotationListener {
        fun onRotate(detector: RotationDetector?)
    }

    private var rx = 0f
    private var ry = 0f
    private var rz = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastAngle = 0f
    private var tracking = false

    fun rotationX(): Float = rx
    fun rotationY(): Float = ry
    fun rotationZ(): Float = rz

    fun onTouch(e: MotionEvent): Boolean {
        if (e.pointerCount < 2 || e.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            tracking = false
            return false
        }
        val x = (e.getX(0) + e.getX(1)) / 2
        val y = (e.getY(0) + e.getY(1)) / 2
        val angle = atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0))
        if (tracking && e.actionMasked == MotionEvent.ACTION_MOVE) {
            rx = y - lastY
            ry = x - lastX
            rz = Math.IEEEremainder((angle - lastAngle).toDouble(), 2 * Math.PI).toFloat()
            listener.onRotate(this)
        }
        lastX = x
        lastY = y
        lastAngle = angle
        tracking = true
        return true
    }
}
