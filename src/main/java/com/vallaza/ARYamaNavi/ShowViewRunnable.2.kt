package com.vallaza.ARYamaNavi

import android.view.View

/**
 * Makes the fragment view visible again, if it exists.
 */
internal class ShowViewRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val parent = cameraView.fragment.view
        parent?.visibility = View.VISIBLE;
    }
}
