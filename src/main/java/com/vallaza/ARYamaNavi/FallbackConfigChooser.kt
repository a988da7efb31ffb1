package com.vallaza.ARYamaNavi

import android.content.Context

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

class FallbackConfigChooser(context: Context) : BaseConfigChooser(context) {

    /**
     * The specs go from strict to loose, and the first non-null config wins.
     */
    override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
        // Try to find a normal configuration first
        var configSpec = intArrayOf(8, 8, 8, 0, 0, 0, 0, 0)
        var config = chooseConfigWithLimits(egl, display, configSpec)

        if (config != null)
            return config

        // Second try with -1 for the first three sizes
        configSpec = intArrayOf(-1, -1, -1, 0, 0, 0, 0, 0)
        config = chooseConfigWithLimits(egl, display, configSpec)

        if (config != null)
            return config

        // Last resort with -1 for every size
        configSpec = intArrayOf(-1, -1, -1, -1, -1, -1, -1, -1)
        config = chooseConfigWithLimits(egl, display, configSpec)

        // If even the loosest spec yields null, this throws NullPointerException.
        return config!!
    }
}
