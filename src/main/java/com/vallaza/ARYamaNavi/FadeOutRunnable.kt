/*
 * Makes the fragment view fully transparent, then posts FadeInRunnable to restore its opacity 200
 * ms later.
 */
package com.vallaza.ARYamaNavi

internal class FadeOutRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val fragmentView = cameraView.fragment.view
        fragmentView?.alpha = 0f;

        cameraView.postDelayed(FadeInRunnable(cameraView), 200)
    }
}
