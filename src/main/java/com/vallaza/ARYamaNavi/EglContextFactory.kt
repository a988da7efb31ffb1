/*
 * Supplies GLSurfaceView with EGL contexts that all share objects with one process-wide root
 * context, created on first use. Both the root and each returned context are first tried as OpenGL
 * ES 3 and fall back to ES 2 when creation yields null or EGL_NO_CONTEXT. A semaphore serializes
 * creation, so two surfaces starting together cannot both build a root.
 */
package com.vallaza.ARYamaNavi

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import java.util.concurrent.Semaphore
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

internal class EglContextFactory: GLSurfaceView.EGLContextFactory {

    /**
     * These fields belong to the class rather than an instance, so every view using any instance
     * of this factory shares textures and other objects through sharedContext.
     */
    companion object {
        @JvmStatic
        private var sharedContext: EGLContext? = EGL10.EGL_NO_CONTEXT

        @JvmStatic
        private val contextLock = Semaphore(1)
    }

    override fun createContext(egl: EGL10?, display: EGLDisplay?, config: EGLConfig?): EGLContext? {
        contextLock.acquire()

        if (sharedContext == EGL10.EGL_NO_CONTEXT) {
            sharedContext = egl?.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            ))

            if (sharedContext == null || sharedContext == EGL10.EGL_NO_CONTEXT) {
                sharedContext = egl?.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, intArrayOf(
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
                ))
            }
        }

        // The caller gets a fresh context sharing with sharedContext; the root itself is never
        // returned, so destroyContext, which destroys only the context passed to it, leaves the
        // root alive.
        var context: EGLContext? = egl?.eglCreateContext(
            display, config, sharedContext, intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            )
        )

        if(context == null || context == EGL10.EGL_NO_CONTEXT) {
            context = egl?.eglCreateContext(display, config, sharedContext, intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            ))
        }

        contextLock.release()
        return context
    }

    override fun destroyContext(egl: EGL10?, display: EGLDisplay?, context: EGLContext?) {
        egl?.eglDestroyContext(display, context);
    }
}
