/*
 * Timer task that moves from the timer thread to the main looper to hide the scan button.
 */
package com.vallaza.ARYamaNavi

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class HideViewTimerTask(
    private val fragment: ARYamaNaviFragment
) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post(HideBindingViewRunnable(fragment))
    }
}
