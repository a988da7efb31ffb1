package com.vallaza.ARYamaNavi

import a3.Q_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.A0_2
import androidx.core.view.Z0

/**
 * The bottom margin is zeroed only after both preceding calls return.
 */
class DelayedMarginReset(
    private val insetsCallback: Z0,
    private val layoutParams: ConstraintLayout.b_2
) {
    suspend fun resetMargin() {
        Q_2.a(2000L)
        insetsCallback.a(A0_2.m_2.d())
        layoutParams.bottomMargin = 0
    }
}
