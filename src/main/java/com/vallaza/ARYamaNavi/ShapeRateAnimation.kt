package com.vallaza.ARYamaNavi

import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Runs TargetShape.rate from 0 to 1 and redraws the shape on every frame.
 */
class ShapeRateAnimation(private val shape: TargetShape) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        shape.rate = interpolatedTime
        shape.invalidate()
    }
}
