/*
 * Renders the camera feed through an external OES texture that native code reads. onSurfaceCreated
 * makes the textures and a SurfaceTexture over the camera texture, then notifies
 * surfaceCreateListener. onDrawFrame latches the newest camera frame under a native lock on every
 * frame. clear() points native code at a texture holding one black frame and restarts a frame
 * count, and the camera texture is handed back only after that count passes two. Texture names
 * live in the companion, so they are generated once and reused by later renderers and surfaces.
 */
package com.vallaza.ARYamaNavi

import android.graphics.Color
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

internal class GLCameraRenderer(private val mCamera: GLCameraSurfaceView): GLSurfaceView.Renderer {

    companion object {
        @JvmStatic
        private var bTextures: IntArray? = null

        @JvmStatic
        private var mTextures: IntArray? = null
    }

    var surfaceCreateListener: (() -> Unit)? = null

    /**
     * Recreated over the same texture name on each onSurfaceCreated; onDestroyed releases it and
     * sets it to null, so updateTexImage is then skipped.
     */
    var mSurfaceTexture: SurfaceTexture? = null
    var skipcount = 0

    private external fun setSurfaceTextureCpp(texture: Int)

    private external fun cameraUpdatedCpp()

    fun clear() {
        if (bTextures != null) {
            this.setSurfaceTextureCpp(bTextures!![0])
            skipcount = 0
        }
    }

    fun onDestroyed() {
        this.mSurfaceTexture?.release()
        this.mSurfaceTexture = null
    }

    override fun onDrawFrame(unused: GL10) {
        if(mTextures != null) {
            // The native lock spans the native update, the frame latch and the texture switch, so
            // native code sees them as one step.
            lockSurfaceTextureCpp()

            cameraUpdatedCpp();

            mSurfaceTexture?.updateTexImage()

            // With skipcount at 0 after clear(), frames one to three only increment it to 3, and
            // from the fourth frame on the camera texture is handed to native code.
            if (skipcount > 2) {
                this.setSurfaceTextureCpp(mTextures!![0])
            } else {
                skipcount++
            }

            unlockSurfaceTextureCpp()
        }
    }

    private external fun lockSurfaceTextureCpp()
    private external fun unlockSurfaceTextureCpp()

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        DebugLog.logVerbose("=== onCameraRendererSurfaceChanged === $width, $height")

        val displaySize = Point()
        displaySize.x = width
        displaySize.y = height

        // Without a known texture size, no viewport is set.
        val textureSize = mCamera.textureSize ?: return
        // Centers the texture in the surface: a 1080x2340 surface with a 1080x1920 texture gives
        // offset (0, 210), and a texture larger than the surface gives a negative offset that
        // crops both sides evenly.
        val textureOffset = Point((displaySize.x - textureSize.width)/2, (displaySize.y - textureSize.height)/2);

        DebugLog.logVerbose("setConfig2 ${displaySize.x}, ${displaySize.y},  ${textureSize.width}, ${textureSize.height}, ${textureOffset.x}, ${textureOffset.y}")

        GLES20.glViewport(
            textureOffset.x,
            textureOffset.y,
            textureSize.width,
            textureSize.height
        );

    }

    override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
        DebugLog.logVerbose("=== onCameraRendererSurfaceCreated ===")

        // Writes one black 16x16 frame into the black texture through a temporary Surface and
        // latches it. Both the Surface and the SurfaceTexture are then released, while the texture
        // name is kept for clear().
        if(bTextures == null) {
            bTextures = IntArray(1)
            GLES20.glGenTextures(1, bTextures, 0)

            val blackSurfaceTexture = SurfaceTexture(bTextures!![0])
            blackSurfaceTexture.setDefaultBufferSize(16, 16)

            val surface = Surface(blackSurfaceTexture)
            val canvas = surface.lockCanvas(null)

            canvas.drawColor(Color.BLACK)
            surface.unlockCanvasAndPost(canvas)
            blackSurfaceTexture.updateTexImage()
            surface.release()
            blackSurfaceTexture.release()
        }

        if(mTextures == null) {
            mTextures = IntArray(1)
            GLES20.glGenTextures(1, mTextures, 0)
        }

        mSurfaceTexture = SurfaceTexture(mTextures!![0])

        // Nearest filtering and edge clamping are set on the external target, which is the target
        // camera frames use.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextures!![0]);

        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        );

        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        );

        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        );

        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        );

        DebugLog.logVerbose("=== Call Surface Create Listener ===")
        // Runs on the GL thread once mSurfaceTexture has been set.
        surfaceCreateListener?.invoke()
    }
}
