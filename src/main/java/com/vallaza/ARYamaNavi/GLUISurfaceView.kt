/*
 * Draws the UI native layer on a transparent GLSurfaceView above other content, rendering only on
 * request. A frame asked for with printOptionEnable is read back into a bitmap after drawing and
 * passed to photoRenderCallback on the render thread. The public mutex stays locked from
 * construction until onSurfaceCreated has set up the native layer, and releaseLayer locks it
 * again, so code that acquires it waits while no layer exists.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.sync.Mutex

import java.nio.IntBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10


/**
 * UI用シェーダ
 */
class GLUISurfaceView : GLSurfaceView, GLSurfaceView.Renderer {

    private external fun setLayerSizeCpp(width: Int, height: Int)
    private external fun destroyLayerCpp()
    private external fun initLayerCpp()
    private external fun drawLayerCpp()
    private external fun getRenderBufferCpp(array: IntArray, width: Int, height: Int)

    /**
     * Checked on every frame; setting it and then calling requestRender makes the next frame a
     * capture.
     */
    var printOptionEnable = false
    /**
     * Called on the render thread. With no callback set, the captured bitmap is discarded.
     */
    var photoRenderCallback: ((Bitmap) -> Unit)? = null

    private val uiEGLConfig by lazy {
        Rgba8ConfigChooser(context)
    }

    var mutex = Mutex()




    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        setEGLContextFactory(EglContextFactory())
        // サーフェイス生成まではロックしておく
        mutex.tryLock()
        setBackgroundColor(Color.TRANSPARENT)
        // The transparent background and surface format let views underneath show wherever the
        // layer leaves alpha at 0.
        holder.setFormat(PixelFormat.TRANSPARENT)

        if (!isInEditMode) {
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[UI]:Start")
            setEGLConfigChooser(uiEGLConfig)
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[UI]:End")
        }

        setRenderer(this)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun releaseLayer(){
        destroyLayerCpp()
        // tryLock does nothing if the mutex is already locked, so calling it again cannot block or
        // throw.
        mutex.tryLock()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        DebugLog.logWarning("thread onConfigurationChanged")
    }

    override fun onDrawFrame(gl: GL10) {
        Thread.currentThread().name = "GLUISurface::onDrawFrame"
        // Drawing comes before the read-back, so the capture shows this frame's content.
        drawLayerCpp()
        try{
            if(printOptionEnable) {
                DebugLog.logWarning("mainViewRender:0")

                
                DebugLog.logWarning("printOptionEnable if condition:${printOptionEnable}")

                val w = width
                val h = height
                
                DebugLog.logWarning("w:${w}-----h:${h}")
                val pixels = IntArray(w*h)
                val pixelBuffer = IntBuffer.wrap(pixels)
                pixelBuffer.position(0);
                GLES20.glReadPixels(0,0,w,h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,pixelBuffer)
                getRenderBufferCpp(pixels,w,h)
                val bitmap = Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888)
                
                // The capture is handed to photoRenderCallback, the one hand-over a caller can set.
                printOptionEnable = false
                photoRenderCallback?.invoke(bitmap)

            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Runs after every frame, including one whose capture threw.
        ARYama.instance.finishDisplayUI()
    }

    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        setLayerSizeCpp(w, h)
        DebugLog.logWarning("surfaceChanged $w $h")

    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // サーフェイス初期化
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glClearDepthf(1.0f)

        // 各クラスの生成・データの初期化
        initLayerCpp()
        setLayerSizeCpp(width,height)
        // unlock throws if the mutex is not held, so tryLock first makes sure it is locked and the
        // unlock always succeeds.
        mutex.tryLock()
        mutex.unlock()


    }
}
