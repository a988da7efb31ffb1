/*
 * Suspends for two seconds, then hides the navigation bars and sets the held layout params' bottom
 * margin to 0; it must be called from a coroutine.
 */
package com.vallaza.ARYamaNavi

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay

class DelayedMarginReset(
    private val insetsController: WindowInsetsControllerCompat,
    private val layoutParams: ConstraintLayout.LayoutParams
) {
    suspend fun resetMargin() {
        delay(2000L)
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        layoutParams.bottomMargin = 0
    }
}
