package com.vallaza.ARYamaNavi

/**
 * Restores full opacity; does nothing if the fragment has no view.
 */
internal class FadeInRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val parent = cameraView.fragment.view
        parent?.alpha = 1f;
    }
}
