/*
 * Picks an EGL configuration by trying three attribute sets through chooseConfigWithLimits, each
 * looser than the one before, and returns the first match. The first two sets require zero for the
 * last four entries. The final set leaves every entry as EGL_DONT_CARE.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.opengl.EGL14
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

internal class Rgba8ConfigChooser(context: Context) : BaseConfigChooser(context) {
    override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
        // Exact 8-bit RGBA first, then any color size, then anything at all
        var eglConfig = chooseConfigWithLimits(
            egl, display,
            intArrayOf(
                8, 8, 8, 8,
                0, 0, 0, 0
            )
        )
        if (eglConfig != null) {
            return eglConfig
        }
        eglConfig = chooseConfigWithLimits(
            egl, display,
            intArrayOf(
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                0,
                0,
                0,
                0
            )
        )
        // The !! throws NullPointerException when even the unrestricted attempt finds nothing, so
        // this method never returns null.
        return if (eglConfig != null) {
            eglConfig
        } else chooseConfigWithLimits(
            egl, display,
            intArrayOf(
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE,
                EGL10.EGL_DONT_CARE
            )
        )!!
    }
}
