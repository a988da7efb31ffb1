/*
 * Eases the first thumb of a RangeSlider back to 50 by reposting itself every 16 ms.
 */
package com.vallaza.ARYamaNavi

import android.os.Handler
import com.google.android.material.slider.RangeSlider
import kotlin.math.abs

class SliderCenterRunnable(
    private val handler: Handler,
    private val slider: RangeSlider
) : Runnable {
    override fun run() {
        // Each step keeps 80% of the offset, so 90 becomes 82, then 75.6, and so on, snapping to
        // exactly 50 once within 5.
        if (abs(slider.values[0] - 50) < 5) {
            slider.values = arrayOf(50.0f).toList()
        } else {
            slider.values = arrayOf((slider.values[0] - 50) * 0.8f + 50).toList()
            handler.postDelayed(this, 16)
        }
    }
}
