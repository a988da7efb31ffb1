package com.vallaza.ARYamaNavi

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped: remembers whether the time controls stay shown when the fragment view is recreated.
 */
class ShareData : ViewModel() {
    private var timerShown = false

    fun setTimeChanged(changed: Boolean) {
        timerShown = changed
    }

    fun setManualMode(manual: Boolean) {
        timerShown = manual
    }

    fun isTimerShown(): Boolean = timerShown
}
