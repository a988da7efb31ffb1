/*
 * Sets the view's layout height to its current height minus its y offset on the next global layout
 * pass, then unregisters itself so this runs once.
 */
package com.vallaza.ARYamaNavi

import android.view.View
import android.view.ViewTreeObserver

class HeightSyncListener(
    val view: View
) :
    ViewTreeObserver
        .OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.layoutParams
            .apply{
                height =
                    (view.height - view.y)
                        .toInt()
            }
        view.viewTreeObserver
            .removeOnGlobalLayoutListener(
                this
            )
    }
}
