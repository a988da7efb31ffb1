/*
 * Draws a translucent white triangular arrowhead that moves along a vector from an origin point,
 * at a position scaled by rate. The state is shared through the companion object: the most
 * recently constructed view, the origin, the vector and the visibility flag dispa. Static entry
 * points such as setArrow and hideArrow can be called from any thread. They update that state at
 * once and post the view work to the main looper. Showing a hidden arrow starts loopAnimation, a
 * 1-second, non-repeating, linear ShapeRateAnimation. Moving an already shown arrow only redraws
 * it once that animation has ended.
 */
package com.vallaza.ARYamaNavi

import geometry.Vector
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class TargetShape : View {
    /**
     * Each new view replaces the shared instance and hides the arrow, so the static calls always
     * act on the latest view.
     */
    constructor(context: Context) : super(context) {
        instance = this
        dispa = false
        loopAnimation = ShapeRateAnimation(this)
        loopAnimation.duration = 1000
        loopAnimation.repeatCount = 0
        loopAnimation.interpolator = LinearInterpolator()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        instance = this
        dispa = false
        loopAnimation = ShapeRateAnimation(this)
        loopAnimation.duration = 1000
        loopAnimation.repeatCount = 0
        loopAnimation.interpolator = LinearInterpolator()
    }

    private var paint: Paint = Paint()

    private val lineStrokeWidth: Float = 5.0f
    /**
     * onDraw places the tip at origin + arrowV * rate.
     */
    var rate: Float = 0.0f
    var changeRate: Float = 0.0f
    lateinit var loopAnimation: ShapeRateAnimation

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL_AND_STROKE


        if (dispa) {
            // The 5-unit stroke is multiplied by display density.
            paint.strokeWidth = lineStrokeWidth * this.resources.displayMetrics.density
            paint.color = Color.argb(128,255, 255, 255)
            val path = Path()
            path.rewind()
            // The two back corners lie 0.25 of the vector behind the tip and 0.1 to each side,
            // scaled by min(rate, 0.5). For example, arrowV (0, 100) at rate 1 gives a scale of
            // 0.5 and corners at the tip offset by (-5, -12.5) and (5, -12.5).
            val center = Vector(origin.x + arrowV.x * rate, origin.y + arrowV.y * rate)
            val scalingFactor = min(rate, 0.5f)
            path.moveTo(center.x, center.y)
            path.lineTo(
                center.x - (0.1f * arrowV.y + 0.25f * arrowV.x) * scalingFactor,
                center.y - (0.25f * arrowV.y - 0.1f * arrowV.x) * scalingFactor
            )
            path.lineTo(
                center.x - (-0.1f * arrowV.y + 0.25f * arrowV.x) * scalingFactor,
                center.y - (0.25f * arrowV.y + 0.1f * arrowV.x) * scalingFactor
            )
            path.close()
            canvas.drawPath(path, paint)
        }

    }

    companion object {
        @JvmStatic
        fun setArrow(x0: Float, y0: Float, x1: Float, y1: Float){
            showArrow(x0, y0, x1, y1)
        }
        @JvmStatic
        fun hideArrow(){
            hide()
        }
        /**
         * Every static call needs a TargetShape to have been constructed first; otherwise these
         * lateinit properties throw on access.
         */
        lateinit var instance: TargetShape
        lateinit var origin: Vector
        fun hide() {
            // onDraw skips drawing while dispa is false, so the redraw clears the arrow.
            dispa = false
            Handler(Looper.getMainLooper()).post {
                invalidateView()
            }
        }
        fun showArrow(x0: Float, y0: Float, x1: Float, y1: Float){
            // Origin and vector change immediately on the calling thread, and only the view calls
            // are posted.
            origin = Vector(x0, y0)
            arrowV = Vector(x1 - x0, y1 - y0)
            if(!dispa){
                dispa = true
                Handler(Looper.getMainLooper()).post {
                    startLoopAnimation()
                }
            }
            else if (instance.loopAnimation.hasEnded()){
                Handler(Looper.getMainLooper()).post {
                    invalidateAfterLoop()
                }
            }
        }

        var dispa = false
        val starF = true
        var firstF = true
        lateinit var arrowV: Vector
        var startTime: Long = 0

        private fun invalidateView(){
            instance.invalidate()
        }
        private fun startLoopAnimation() {
            instance.startAnimation(instance.loopAnimation)
        }

        private fun invalidateAfterLoop() {
            instance.invalidate()
        }
    }
}
