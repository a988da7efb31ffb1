/*
 * Sets the view to GONE when its animation ends or is cancelled, so it stops taking layout space
 * either way.
 */
package com.vallaza.ARYamaNavi

import android.animation.Animator
import android.view.View

class VisibilityHideListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }

    /**
     * A cancelled fade still hides the view.
     */
    override fun onAnimationCancel(animation: Animator) {
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
