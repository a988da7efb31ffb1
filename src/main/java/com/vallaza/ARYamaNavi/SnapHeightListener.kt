/*
 * Finishes a vertical snap. When the animation ends at ratio 0 it pops every back stack entry and
 * resets the shared posY; otherwise it passes the ratio to popupViewSnapY on the root fragment.
 * Then, if the blue channel of the md_black_1000 colour exceeds 128, it sets the light-status-bar
 * appearance only when the popup ended at full height (ratio 1) and clears it otherwise, using
 * insetsController on API 30+ and systemUiVisibility on API 23–29.
 */
package com.vallaza.ARYamaNavi

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

class SnapHeightListener(
    val ratio: Float,
    val fragment: PopupFragment
) :
    AnimatorListenerAdapter() {
    /**
     * Only logs; a cancelled Animator still calls onAnimationEnd, so the end handling below also
     * runs for a cancelled snap.
     */
    override fun onAnimationCancel(
        animation: Animator
    ) {
        super.onAnimationCancel(animation)
        DebugLog.logWarning("popupHeight:CANCEL")
    }

    override fun onAnimationEnd(
        animation: Animator
    ) {
        super.onAnimationEnd(animation)
        // Exact float comparison: only a ratio of exactly 0, as taken from the ratio list, closes
        // the popups.
        if (ratio == 0f) {
            fragment.parentFragmentManager
                .popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            PopupFragment.posY = 0f
        } else {
            fragment
                .rootFragment.popupViewSnapY(
                ratio
            )
        }
        // 최대 높이일 때 밝은 status bar 모양 적용
        if (Color.blue(
                ContextCompat.getColor(
                    fragment.requireContext(), R.color.md_black_1000
                )
            ) > 128
        ) {
            fragment.requireActivity().window.also {
                if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.R) {
                    val appearance = 0
                    val appearanceMask =
                        WindowInsetsController
                            .APPEARANCE_LIGHT_STATUS_BARS
                    it.insetsController?.setSystemBarsAppearance(
                        if (ratio == 1f)
                            appearanceMask
                        else
                            appearance,
                        appearanceMask
                    )

                } else if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.M) {
                    @Suppress("DEPRECATION")
                    it.decorView.systemUiVisibility =
                        if (ratio == 1f)
                            View
                                .SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        else
                            0
                }
            }
        }
    }
}
