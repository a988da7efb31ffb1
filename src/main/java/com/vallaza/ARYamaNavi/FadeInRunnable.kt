/*
 * Restores full opacity on the camera view's fragment view and does nothing when that view is
 * null.
 */
package com.vallaza.ARYamaNavi

internal class FadeInRunnable(private val cameraView: GLCameraSurfaceView) : Runnable {
    override fun run() {
        val fragmentView = cameraView.fragment.view
        fragmentView?.alpha = 1f;
    }
}
