package com.vallaza.ARYamaNavi

import android.view.View

/**
 * Hides the view, then schedules ShowViewRunnable 200 ms later.
 */
internal class HideViewRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val parent = cameraView.fragment.view
        parent?.visibility = View.INVISIBLE;
        cameraView.postDelayed(ShowViewRunnable(cameraView), 200)
    }
}
