/*
 * Main-thread task that makes the fragment's root view visible. The second constructor takes the
 * fragment from a GLCameraSurfaceView.
 */
package com.vallaza.ARYamaNavi

import android.view.View

internal class ShowViewRunnable(
    private val fragment: ARYamaNaviFragment
) : Runnable {
    constructor(cameraView: GLCameraSurfaceView) : this(cameraView.fragment)

    override fun run() {
        fragment.view?.visibility = View.VISIBLE
    }
}
