/*
 * Fades a view to transparent over 800 ms, then VisibilityHideListener sets it to GONE.
 */
package com.vallaza.ARYamaNavi

import android.view.View

suspend fun fadeOut(view: View) {
    view.visibility = View.VISIBLE
    // Stops any running animation so the fade starts from the current state.
    view.clearAnimation()
    view.animate().setStartDelay(0).setDuration(800).alpha(0f).setListener(VisibilityHideListener(view)).start()
}
