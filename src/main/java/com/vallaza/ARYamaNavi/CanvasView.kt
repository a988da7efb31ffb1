/*
 * Draws a half-transparent white arrowhead outline pointing from the view's centre along a
 * direction vector kept in the companion object. Other code calls setArrow, which is static for
 * Java callers, to update that shared vector and the visibility flag, so every CanvasView instance
 * reads the same values. Each view starts a repeating one-second RepaintAnimation when it is
 * built, and onDraw scales the arrow by that instance's rate.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

import javax.vecmath.Vector2f

class CanvasView : View {
    init {
        // The flag is shared, so creating any CanvasView hides the arrow for all instances until
        // setArrow or updateArrow passes true.
        Companion.setArrowVisible(false)
        val ra = RepaintAnimation(this)
        ra.duration = 1000
        ra.repeatCount = Animation.INFINITE //無限に繰り返す。
        ra.interpolator = LinearInterpolator() //Animationの繰り返し中のAnimationの進行具合を決める

        startAnimation(ra)
    }

    private var paint: Paint = Paint()
    private val lineStrokeWidth: Float = 10.0f

    var rate = 0.0f
    var changeRate = 0.0f

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
    }

    override fun onDraw(canvas: Canvas) {
        // The centre is recomputed on every draw, so a change in the view's size is picked up.
        center = Vector2f(width / 2.0f, height / 2.0f)    //canvasの長さを取得して中心点を算出
        paint.style = Paint.Style.STROKE
        if (arrowVisible) {

            // Converts 10 dp to pixels, for example 30 px on a screen with density 3.
            paint.strokeWidth = lineStrokeWidth * this.getResources().getDisplayMetrics().density
            paint.color = Color.argb(128, 255, 255, 255)

            val arrow = Path()
            arrow.rewind()
            // With arrowVector (300, 300) and rate 1, the tip is at centre+(300, 300). The two
            // base corners sit at 0.75 of the vector, offset by 0.1 of its perpendicular, at
            // centre+(195, 255) and centre+(255, 195). With rate 0, all points collapse onto the
            // centre.
            arrow.moveTo(center.x + arrowVector.x * rate, center.y + arrowVector.y * rate)
            arrow.lineTo(
                center.x + (arrowVector.x * 0.75f - arrowVector.y * 0.1f) * rate,
                center.y + (arrowVector.y * 0.75f + arrowVector.x * 0.1f) * rate
            )
            arrow.lineTo(
                center.x + (arrowVector.x * 0.75f + arrowVector.y * 0.1f) * rate,
                center.y + (arrowVector.y * 0.75f - arrowVector.x * 0.1f) * rate
            )
            arrow.lineTo(center.x + arrowVector.x * rate, center.y + arrowVector.y * rate)
            // Retracing the first edge after returning to the tip gives the stroke a line join at
            // the tip instead of two separate line ends there.
            arrow.lineTo(
                center.x + (arrowVector.x * 0.75f - arrowVector.y * 0.1f) * rate,
                center.y + (arrowVector.y * 0.75f + arrowVector.x * 0.1f) * rate
            )

            canvas.drawPath(arrow, paint)
        }

    }

    companion object {
        private var arrowVector = Vector2f(300.0f, 300.0f)
        private var arrowVisible = false
        fun getArrowVector(): Vector2f {
            return arrowVector
        }

        fun updateArrow(rotX: Float , rotY: Float, visible: Boolean){
            // Mutates the existing vector in place, so a reference obtained from getArrowVector
            // sees the new values.
            getArrowVector().x = rotX
            getArrowVector().y = rotY
            Companion.setArrowVisible(visible)
        }

        fun setArrowVisible(value: Boolean) {
            arrowVisible = value
        }

        @JvmStatic
        fun setArrow(rotX: Float , rotY: Float, visible: Boolean) {
            updateArrow(rotX, rotY, visible)
        }

        /* 座標 */
        private var center = Vector2f(0.0f,0.0f)
        private var firstF = true

        var vtx = 300.0f
        var vty = 300.0f

        private var beforePosx = 0.0f
        private var beforePosy = 0.0f
        private var startTime = 0L
    }
}
