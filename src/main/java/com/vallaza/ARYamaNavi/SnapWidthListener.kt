/*
 * Finishes a horizontal snap: at ratio 0 it pops every back stack entry and resets the shared
 * posX; otherwise it calls popupViewSnapX on the root fragment.
 */
package com.vallaza.ARYamaNavi

import android.animation.Animator
import androidx.fragment.app.FragmentManager

class SnapWidthListener(
    val ratio: Float,
    val fragment: PopupFragment
) :
    Animator.AnimatorListener {

    override fun onAnimationStart(
        animation: Animator
    ) {
    }

    override fun onAnimationEnd(
        animation: Animator
    ) {
        if (ratio == 0f) {
            fragment.parentFragmentManager
                .popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            PopupFragment.posX = 0f
        } else {
            fragment
                .rootFragment.popupViewSnapX(
                    ratio
                )
        }
    }

    /**
     * Does nothing itself; a cancelled Animator still calls onAnimationEnd, so the same handling
     * runs.
     */
    override fun onAnimationCancel(
        animation: Animator
    ) {
    }

    override fun onAnimationRepeat(
        animation: Animator
    ) {
    }
}
