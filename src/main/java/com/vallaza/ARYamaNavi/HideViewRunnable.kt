/*
 * Makes the fragment view invisible, then posts ShowViewRunnable on the camera view to run 200 ms
 * later.
 */
package com.vallaza.ARYamaNavi

import android.view.View

internal class HideViewRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val fragmentView = cameraView.fragment.view
        fragmentView?.visibility = View.INVISIBLE;
        cameraView.postDelayed(ShowViewRunnable(cameraView), 200)
    }
}
