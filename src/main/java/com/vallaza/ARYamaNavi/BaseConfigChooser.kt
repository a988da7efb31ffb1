/*
 * Picks an EGLConfig for a GLSurfaceView by asking EGL for configs that match the requested sizes,
 * or for every config when no size is requested. It returns the first config on which a GLES 3
 * context, or failing that a GLES 2 context, can actually be created and then destroyed.
 * Subclasses must still implement chooseConfig and can call chooseConfigWithLimits, which reads
 * its attributes array index by index against attributeKeys. Each config it tries is logged with
 * the requested and the actual sizes. A companion flag shared by all instances lets the detailed
 * size event fire at most once per process.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

/**
 * context is used only to get the FirebaseAnalytics instance for the logged events.
 */
abstract class BaseConfigChooser(private var context: Context) :
    GLSurfaceView.EGLConfigChooser {
    /**
     * The order here gives each index of the attributes array its meaning, so attributes must hold
     * at least these eight entries or indexing throws.
     */
    private val attributeKeys = intArrayOf(
        EGL10.EGL_RED_SIZE, //0
        EGL10.EGL_GREEN_SIZE, //1
        EGL10.EGL_BLUE_SIZE, //2
        EGL10.EGL_ALPHA_SIZE, //3
        EGL10.EGL_DEPTH_SIZE, //4
        EGL10.EGL_STENCIL_SIZE, //5
        EGL10.EGL_ALPHA_MASK_SIZE, //6
        EGL10.EGL_SAMPLES //7
    )

    companion object ChooserCompanion{
        // Shared by every instance and cleared after the first successful config whose summary
        // lacks "8,8,8", so Log_EGLSize is sent once.
        private var shouldLogEglSize = true
    }
    /**
     * 様々な条件でEGLConfigを取得する。
     * @param egl
     * @param display
     * @param attributes
     * EGL10.EGL_RED_SIZE //0
     * EGL10.EGL_GREEN_SIZE, //1
     * EGL10.EGL_BLUE_SIZE, //2
     * EGL10.EGL_ALPHA_SIZE, //3
     * EGL10.EGL_DEPTH_SIZE, //4
     * EGL10.EGL_STENCIL_SIZE, //5
     * EGL10.EGL_ALPHA_MASK_SIZE, //6
     * EGL10.EGL_SAMPLES //7
     * @return
     */
    fun chooseConfigWithLimits(
        egl: EGL10,
        display: EGLDisplay,
        attributes: IntArray
    ): EGLConfig? {

        // Prepare attributes to find an EGL config
        var configAttrs: IntArray = intArrayOf()
        var keysInfo = ""
        // A negative value means the key is left out of configAttrs but still recorded in
        // keysInfo; for example 8,8,8,-1,16,-1,-1,-1 yields RED 8, GREEN 8, BLUE 8, DEPTH 16.
        for (i in attributeKeys.indices) {
            keysInfo += attributes[i].toString() + ","
            if (attributes[i] >= 0) {
                configAttrs = configAttrs.plus(attributeKeys[i]).plus(attributes[i])
            }
        }

        // Get available configs
        val numConfigs = IntArray(1)
        // Two-pass query: the call with a null array only fills numConfigs with the count, and the
        // second call fetches that many configs; with no constraints, eglGetConfigs lists every
        // config on the display.
        val configs = if(configAttrs.isNotEmpty()) {
            // EGL attribute lists must end with EGL_NONE; it is appended only on this branch, so
            // an unconstrained request keeps configAttrs empty for the isEmpty checks below.
            configAttrs=configAttrs.plus(EGL10.EGL_NONE)
            egl.eglChooseConfig(display, configAttrs, null, 0, numConfigs)
            arrayOfNulls<EGLConfig>(numConfigs[0]).also {
                egl.eglChooseConfig(display, configAttrs, it, numConfigs[0], numConfigs)
            }
        } else {
            egl.eglGetConfigs(display, null, 0, numConfigs)
            arrayOfNulls<EGLConfig>(numConfigs[0]).also {
                egl.eglGetConfigs(display, it, numConfigs[0], numConfigs)
            }
        }
        keysInfo += " => "

        // Try to mock a GLES context for each config
        for (i in configs.indices) {
            val eglConfig = configs[i]
            var configInfo = keysInfo
            // Appends the config's actual value for each of the eight keys, so configInfo reads
            // requested values, " => ", then actual values.
            for (j in attributeKeys.indices) {
                val tmpVal = IntArray(1)
                egl.eglGetConfigAttrib(display, eglConfig, attributeKeys[j], tmpVal)
                configInfo += tmpVal[0].toString() + ","
            }

            // Could be null here

            var ctx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                intArrayOf(
                    EGL14.EGL_CONTEXT_CLIENT_VERSION,
                    3,
                    EGL10.EGL_NONE
                )
            )
            // Couldn't really create a dummy GLES3 context
            if (ctx == null || ctx == EGL10.EGL_NO_CONTEXT) {
                // Try GLES 2
                ctx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                    intArrayOf(
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        2,
                        EGL10.EGL_NONE
                    )
                )
            }
            // A config counts only if some context could be created on it; otherwise it is logged
            // and the next config is tried.
            if (ctx == null || ctx == EGL10.EGL_NO_CONTEXT) {
                // Mock GLES context failed
                DebugLog.logError("EGLConfig Error : $configInfo")
                FirebaseCrashlytics.getInstance().log("EGLConfig Error : $configInfo")
                continue
            }

            // Mock GLES context success
            egl.eglDestroyContext(display, ctx)
            // The first config that passes is returned, so the order EGL returns configs in
            // decides the choice.
            DebugLog.logInfo("EGLConfig Success : $configInfo")
            FirebaseCrashlytics.getInstance().log("EGLConfig Success : $configInfo")
            // This is a substring test on the whole summary, so any run of 8,8,8 among requested
            // or actual values suppresses the event.
            if(shouldLogEglSize && !configInfo.contains("8,8,8")) {
                shouldLogEglSize = false
                val logBundle = Bundle()
                val tmpVal = IntArray(1)
                logBundle.putString("UserChooserSuccess",configInfo)
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_RED_SIZE, tmpVal)
                logBundle.putByte("EGL_RED",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_GREEN_SIZE, tmpVal)
                logBundle.putByte("EGL_GREEB",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_BLUE_SIZE, tmpVal)
                logBundle.putByte("EGL_BLUE",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_ALPHA_SIZE, tmpVal)
                logBundle.putByte("EGL_ALPHA",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_DEPTH_SIZE, tmpVal)
                logBundle.putByte("EGL_DEPTH",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_STENCIL_SIZE, tmpVal)
                logBundle.putByte("EGL_STENCIL",tmpVal[0].toByte())
                egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_SAMPLES, tmpVal)
                logBundle.putByte("EGL_MSAA",tmpVal[0].toByte())
                FirebaseAnalytics.getInstance(context).logEvent("Log_EGLSize", logBundle)
            }
            // Empty configAttrs means no limits were requested, so a success on that path is still
            // reported as a warning.
            if(configAttrs.isEmpty()){
                val logBundle = Bundle()
                logBundle.putString("UserChooserSuccess",configInfo)
                FirebaseAnalytics.getInstance(context).logEvent("Log_EGLConfig", logBundle)
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("OpenGL initialization warning"))
            }
            return eglConfig
        }

        // コンテキストを作成できる設定が見つからなかった
        if (configAttrs.isNotEmpty()) {
            // With limits set, finding no usable config yields null; only the unconstrained path
            // falls back below.
            return null
        }
        val logBundle = Bundle()
        logBundle.putInt("UserChooserFailer",configs.size)
        FirebaseAnalytics.getInstance(context).logEvent("Log_EGLConfig", logBundle)
        FirebaseCrashlytics.getInstance().recordException(RuntimeException("OpenGL initialization has failed"))
        // Last resort: returns the first config even though no context could be created on it.
        return configs[0]
    }
}
