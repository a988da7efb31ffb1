/*
 * Blinks the fragment's root view: hides it now, then ShowViewRunnable shows it again 200 ms
 * later.
 */
package com.vallaza.ARYamaNavi

import android.view.View

class HideThenShowRunnable(
    private val fragment: ARYamaNaviFragment
) : Runnable {
    override fun run() {
        fragment.view?.visibility = View.INVISIBLE
        fragment.view?.postDelayed(ShowViewRunnable(fragment), 200)
    }
}
