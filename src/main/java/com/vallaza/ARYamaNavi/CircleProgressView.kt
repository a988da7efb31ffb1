/*
 * Draws an arc whose sweep equals the angle field, animated by SweepAnimation. The animation built
 * in init captures the angle at construction, 0, and sweeps it to 360 degrees over 500 ms. Each
 * frame it sets angle and requests a layout, and onDraw strokes the arc. resetAngle empties the
 * arc again.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class CircleProgressView(
    context: Context,
    attributeSet: AttributeSet,
) : View(context, attributeSet) {
    var angle = 0f
    var paint: Paint
    /**
     * スイープアニメーションのインナークラス。
     */
    class SweepAnimation(
        private val arc: CircleProgressView, // このアニメーションの対象となるArcView
        targetAngle: Int, // このアニメーションのスイープ角度
    ) : Animation() {
        private val startAngle: Float // 開始角度
        private val endAngle: Float // 終了角度

        /**
         * The start is fixed when the animation is created, so reusing this instance always sweeps
         * from the angle the view had then.
         */
        init {
            startAngle = arc.angle
            endAngle = targetAngle.toFloat()
        }

        /**
         * at each frame, checks and calculates transformation matrix
         */
        override fun applyTransformation(
            interpolatedTime: Float,
            transform: Transformation,
        ) {
            // e.g. from 0 to 360, interpolatedTime 0.5 gives 180.
            val angle = startAngle + (endAngle - startAngle) * interpolatedTime
            arc.angle = angle
            // view内の再描画を実行させます。
            arc.requestLayout()
        }
    }

    var animation: SweepAnimation
    /**
     * yval is a second accessor for position.
     */
    var yval: Int
        get() = position
        set(yval) {
            position = yval
        }
    private var position = 0

    fun getPosition(): Int = position

    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     */
    init {
        paint = Paint()
        animation = SweepAnimation(this, 360)
        animation.duration = 500
        animation.repeatCount = 0
    }

    /**
     * スイープ角度を0度にリセットします。
     */
    fun resetAngle() {
        angle = 0.0f
        requestLayout()
    }

    /**
     * スイープアニメーション開始。
     */
    fun startSweep() {
        this.startAnimation(animation)
    }

    /**
     * スイープアニメーション停止。
     */
    fun stopSweep() {
        this.clearAnimation()
    }

    /**
     * このView描画のオーバーライド。
     */
    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10f
        // Half of the 10-pixel stroke, keeping the stroke inside the view bounds.
        val inset = paint.strokeWidth * 0.5f
        paint.color = Color.rgb(231, 243, 255) //青色
        val oval =
            RectF(
                0f + inset,
                0f + inset,
                canvas.width - inset,
                canvas.height - inset,
            )
        // Starts at 90 degrees, the bottom of the oval, since canvas angles run clockwise from
        // three o'clock.
        canvas.drawArc(oval, 90f, angle, false, paint)
    }
}
