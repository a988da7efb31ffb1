package com.vallaza.ARYamaNavi

/**
 * Hides by alpha, then schedules FadeInRunnable 200 ms later.
 */
internal class FadeOutRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val parent = cameraView.fragment.view
        parent?.alpha = 0f;

        cameraView.postDelayed(FadeInRunnable(cameraView), 200)
    }
}
