package com.vallaza.ARYamaNavi

import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Runs CanvasView.rate from 0 to 1 and redraws the view on every frame.
 */
class RepaintAnimation(private val view: CanvasView) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        view.rate = interpolatedTime
        view.invalidate()
    }
}
