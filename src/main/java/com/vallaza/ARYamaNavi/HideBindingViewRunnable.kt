/*
 * Main-thread task that hides the scan button, and does nothing once the binding is gone.
 */
package com.vallaza.ARYamaNavi

import android.view.View

internal class HideBindingViewRunnable(
    private val fragment: ARYamaNaviFragment
) : Runnable {
    override fun run() {
        fragment._binding?.scanButton?.visibility = View.INVISIBLE
    }
}
