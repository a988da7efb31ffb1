package com.vallaza.ARYamaNavi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class CircleProgressView2(context: Context) : View(context) {

    private val paint = Paint()
    /**
     * The progress value scales the disc, so 1.0 draws it full and 0.0 draws nothing.
     */
    private var progress = 1.0f // 0.0f to 1.0f
    private val strokeWidth = 10.0f
    var radius = 0.0f
    var animation = ProgressAnimation(this)
    init {
        // Set the default animation
        this.animation.setDuration(300)
        // One 300 ms run with no repeat.
        this.animation.setRepeatCount(0)
    }
    class ProgressAnimation(private val circle: CircleProgressView2) : Animation() {

        private val startProgress = 1.0f
        private var targetProgress = 0.0f

        /**
         * With start 1.0 and target 0.0, an interpolatedTime of 0.25 gives a progress of 0.75.
         */
        override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
            // Calculate the current progress based on the interpolated time
            val current = startProgress + (targetProgress - startProgress) * interpolatedTime
            // Set the current progress on the circle
            circle.progress = current
            // Request a layout pass so the circle is redrawn
            circle.requestLayout()
        }
    }
    fun startAnimating(){
        this.startAnimation(this.animation)
    }
    /**
     * The disc is centred at (radius, radius). For example, radius 50 with progress 0.5 draws a
     * disc of radius (50 - 10) * 0.5 = 20.
     */
    override fun onDraw(canvas: Canvas) {

        // FILL_AND_STROKE adds half the stroke width outside the path, so the visible edge extends
        // 5 px past the computed radius.
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.rgb(231,243,255)


        // center is at (radius, radius)
        canvas.drawCircle(
            1.0f * radius,
            1.0f * radius,
            (radius - strokeWidth) * progress,
            paint
        )

        DebugLog.logWarning("width/height:${width} ${height}")

    }
}
