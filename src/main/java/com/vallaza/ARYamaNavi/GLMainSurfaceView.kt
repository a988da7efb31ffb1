/*
 * Renders the main native layer on a GLSurfaceView that is also its own renderer, and builds
 * OpenGL textures for a sphere and for text through a companion object. The text path runs in
 * order: measureTextSize gives the raw text size, getPaddedTextureSize adds a per-style margin,
 * and createTextTexture draws into a bitmap of that size and uploads it. The texture builders call
 * GLES20, so they must run on a thread with a current GL context. photoRender and onDrawFrame
 * share printOptionEnable and bitmapcont: the call sets both and asks for a frame, and the next
 * frame reads back the pixels and resumes the suspended caller.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.SurfaceHolder

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.ibm.icu.text.Transliterator

import java.nio.IntBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

/**
 * 行動用シェーダ
 */
class GLMainSurfaceView  : GLSurfaceView, GLSurfaceView.Renderer{
    companion object {
        /**
         * Shared by the left text margin in createTextTexture and by the padding in
         * getPaddedTextureSize, so changing it moves text and resizes textures together.
         */
        private var border = 1

        /**
         * 球用テクスチャ生成
         *
         * @return 生成されたテクスチャのid
         */
        @JvmStatic
        fun createSphereTexture(): Int{
            return generateSphereTexture()
        }
        /**
         * 文字列用テクスチャ生成
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param style 生成するテクスチャのスタイル(0=黒縁取り白文字, 1=白縁取り黒文字, 2=白文字, 3=黒文字, 4=白の背景黒文字)
         * @param screenWidth テクスチャ幅
         * @param screenHeight テクスチャ高さ
         * @param scale 文字のベースライン位置
         * @param isVertical 縦書きするか
         *
         * @return 生成されたテクスチャのid
         */
        @JvmStatic
        fun createTexture(
            text: String,
            textSize: Int,
            style: Int,
            screenWidth: Int,
            screenHeight: Int,
            scale: Int,
            isVertical: Boolean
        ): Int {
            // The companion pairs each @JvmStatic entry point with a plain function that does the
            // work; this one forwards its arguments in the same order.
            return createTextTexture(text, textSize, style, screenWidth, screenHeight, scale, isVertical)
        }

        /**
         * 半角→全角変換
         */
        @JvmStatic
        fun getFullwidthString(text: String): String{
            return toFullwidthString(text)
        }

        /**
         * テクスチャサイズ取得（余白込み）
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param style 生成するテクスチャのスタイル(0=黒縁取り白文字, 1=白縁取り黒文字, 2=白文字, 3=黒文字, 4=白の背景黒文字)
         * @param isVertical 縦書きするか
         *
         * @return テクスチャの幅・高さと文字の高さ
         */
        @JvmStatic
        fun getTextureSize(
            text: String,
            textSize: Int,
            style: Int,
            isVertical: Boolean
        ): IntArray{
            // This overload takes a style and returns the size with margins added, for sizing the
            // bitmap given to createTexture; the overload without a style returns the raw
            // measurement.
            return getPaddedTextureSize(text, textSize, style, isVertical)
        }

        /**
         * 文字列サイズ取得
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param isVertical 縦書きするか
         *
         * @return 文字列の幅・高さと文字の高さ
         */
        @JvmStatic
        fun getTextureSize(
            text: String,
            textSize: Int,
            isVertical: Boolean
        ): IntArray {
            return measureTextSize(text, textSize, isVertical)
        }
        
        /**
         * 球用テクスチャ生成
         *
         * @return 生成されたテクスチャのid
         */
        fun generateSphereTexture(): Int{
            val textureId = IntArray(1)
            // The bitmap comes from the fragment and is uploaded as it is, so its size becomes the
            // texture size.
            val bits = ARYamaNaviFragment.getSphereBitmap()


            GLES20.glGenTextures(1, textureId, 0)

            // Sets row alignment to one byte, so rows of any width unpack without padding.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0])
            // Linear filtering in scaling down and scaling up.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            // Clamp to edges for sub pixel accuracy texturing.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            // Level 0 takes the bitmap's own size and format.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bits, 0)

            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            // Unbinding leaves no texture bound; callers keep only the returned id.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            return textureId[0]
        }

        /**
         * 文字列用テクスチャ生成
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param style 生成するテクスチャのスタイル(0=黒縁取り白文字, 1=白縁取り黒文字, 2=白文字, 3=黒文字, 4=白の背景黒文字)
         * @param sizeX テクスチャサイズ
         * @param sizeY テクスチャサイズ
         * @param scale 文字のベースライン位置
         * @param isVertical 縦書きするか
         *
         * @return 生成されたテクスチャのid
         */
        fun createTextTexture(
            text: String,
            textSize: Int,
            style: Int,
            sizeX: Int,
            sizeY: Int,
            scale: Int,
            isVertical: Boolean
        ): Int {
            // Style 4 gets 14 px horizontally or 7 px vertically, and every other style gets 7
            // plus the border, which is 8 with the current border of 1.
            val textLeftMargin = if (style == 4) if (isVertical) 7f else 14f else 7f + getBorder()
            // For every case except vertical style 4, which uses a fixed 12, the caller's scale is
            // used as the baseline y passed to drawText.
            val textUpperMergin = if (style == 4 && isVertical) 12f else scale.toFloat()
            val textPaint = TextPaint()
            textPaint.isAntiAlias = true
            if(isVertical) {
                // 等幅を好む
                textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            }else{
                textPaint.setTypeface(Typeface.DEFAULT_BOLD)
            }
            textPaint.textSize = textSize.toFloat()

            // The bitmap takes the caller's size exactly; text that does not fit is clipped, so
            // sizes usually come from getPaddedTextureSize.
            val bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)

            canvas.drawARGB(0, 255, 255, 255)

            val textColor = Color.BLACK
            val foreColor = Color.WHITE

            when {
                style == 4 -> { // 白の背景黒文字
                    textPaint.color = Color.WHITE
                    textPaint.strokeWidth = 2f
                    textPaint.style = Paint.Style.FILL
                    textPaint.isAntiAlias = false
                    // A corner radius of half the height turns the white fill into a pill shape
                    // behind the text, inset 2 px at the top and left and 4 px at the right.
                    canvas.drawRoundRect(RectF(2f, 2f, sizeX.toFloat()-4, sizeY.toFloat()), sizeY.toFloat() / 2, sizeY.toFloat() / 2, textPaint)
                    textPaint.color = Color.BLACK
                    textPaint.strokeWidth = 0f
                    textPaint.style = Paint.Style.FILL
                    textPaint.isAntiAlias = true
                    // StaticLayout.Builder exists only from API 23. Vertical text below that level
                    // falls back to a single drawText line in the rotated frame.
                    if (Build.VERSION.SDK_INT >= 23 && isVertical) {
                        canvas.save()
                        canvas.rotate(90f)
                        // After the 90 degree turn, layout lines run down the bitmap and sizeY
                        // becomes the wrap width. The first line is drawn textUpperMergin pixels
                        // in from the right edge.
                        canvas.translate(textLeftMargin, textUpperMergin - sizeX)
                        StaticLayout.Builder.obtain(
                            text,
                            0,
                            text.length,
                            textPaint,
                            sizeY
                        ).apply {
                            setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        }.build().draw(canvas)
                        canvas.restore()
                    } else {
                        canvas.drawText(text, textLeftMargin, textUpperMergin, textPaint)
                    }
                }
                else -> {
                    textPaint.strokeJoin = Paint.Join.ROUND
                    canvas.save()
                    if (isVertical) {
                        canvas.rotate(90f)
                        // Canvas.rotate turns clockwise, so a local point (x, y) lands at device
                        // (sizeX - y, x + textLeftMargin). The text runs from top to bottom, and
                        // its first line sits against the right edge.
                        canvas.translate(textLeftMargin, -sizeX.toFloat())
                    }
                    // Styles 0 and 1 get a 6 px round-joined outline first, black for style 0 and
                    // white for style 1, so the fill pass drawn next sits on top of it.
                    if (style < 2) {
                        textPaint.color = if (style == 0) textColor else foreColor
                        textPaint.strokeWidth = 6f // when paint style is STROKE, sets text outline-width
                        textPaint.style = Paint.Style.STROKE // first is outline
                        if (Build.VERSION.SDK_INT >= 23 && isVertical) {
                            StaticLayout.Builder.obtain(
                                text,
                                0,
                                text.length,
                                textPaint,
                                sizeY
                            ).build().draw(canvas)
                        } else {
                            canvas.drawText(text, textLeftMargin, textUpperMergin, textPaint)
                        }
                    }
                    // The fill colour is white for styles 0 and 2 and black for style 3 and for
                    // style 1, which is black text inside a white outline.
                    textPaint.color = if (style == 0 || style == 2) foreColor else textColor
                    textPaint.strokeWidth = 0f // when paint style is STROKE, sets text outline-width
                    textPaint.style = Paint.Style.FILL
                    if (Build.VERSION.SDK_INT >= 23 && isVertical) {
                        StaticLayout.Builder.obtain(
                            text,
                            0,
                            text.length,
                            textPaint,
                            sizeY
                        ).apply {
                            setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        }.build().draw(canvas)
                    } else {
                        canvas.drawText(text, textLeftMargin, textUpperMergin, textPaint) // fill
                    }
                    // Undoes the rotation, if any, so the canvas is back in bitmap coordinates.
                    canvas.restore()
                }
            }

            val textureId = IntArray(1)

            GLES20.glGenTextures(1, textureId, 0)

            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0])
            // Linear filtering in scaling down and scaling up.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

            // Clamp to edges for sub pixel accuracy texturing.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            // Uploads the drawn bitmap, with the same texture settings as the sphere texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            return textureId[0]
        }

        /**
         * ボーダーサイズ取得
         *
         * @return ボーダーサイズ
         */
        fun getBorder(): Int {
            return border
        }

        /**
         * 半角→全角変換[かな・通常の記号・数字・英字]
         */
        fun toFullwidthString(text: String): String{
            // ICU's Halfwidth-Fullwidth transform maps halfwidth characters to their fullwidth
            // forms and leaves other characters unchanged. The instance is fetched again on each
            // call.
            val hankakuToZenkakuICUTransformers = Transliterator.getInstance("Halfwidth-Fullwidth")
            return hankakuToZenkakuICUTransformers.transliterate(text)
        }

        /**
         * テクスチャサイズ取得（余白込み）
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param style 生成するテクスチャのスタイル(0=黒縁取り白文字, 1=白縁取り黒文字, 2=白文字, 3=黒文字, 4=白の背景黒文字)
         * @param isVertical 縦書きするか
         *
         * @return テクスチャの幅・高さと文字の高さ
         */
        fun getPaddedTextureSize(text: String, textSize: Int, style: Int, isVertical: Boolean): IntArray {
            val textSizeArray = measureTextSize(text, textSize, isVertical)
            // Style 4 adds 24 px to the width and 2 px to the height for the pill background.
            // Other styles add 6 times the border to each, so a measured 105 x 51 becomes 111 x
            // 57.
            val padding = if (style == 4) Pair(24, 2) else Pair(6 * getBorder(),6 * getBorder())
            textSizeArray[0] += padding.first
            textSizeArray[1] += padding.second
            return textSizeArray
        }

        /**
         * 文字列サイズ取得
         *
         * @param text 対象文字列
         * @param textSize 文字サイズ(pixel)
         * @param isVertical 縦書きするか
         *
         * @return 文字列の幅・高さと文字の高さ
         */
        fun measureTextSize(text: String, textSize: Int, isVertical: Boolean): IntArray{
            val textPaint = Paint()
            var textYPadding = 0
            // clipRect only gives getTextBounds somewhere to write, and the returned sizes come
            // from measureText and fontMetrics instead.
            val clipWidth = text.length*textSize
            textPaint.isAntiAlias = false
            if(isVertical) {
                // 等幅を好む
                textPaint.setTypeface(Typeface.MONOSPACE)
                // Vertical text gets 4 px of extra length per character, so 5 characters add 20 px
                // to the width.
                textYPadding = text.length*4
            }else{
                textPaint.setTypeface(Typeface.DEFAULT_BOLD)
            }
            textPaint.textSize = textSize.toFloat()
            textPaint.strokeWidth = 5f

            val returnValue = IntArray(3)
            val metr = textPaint.fontMetrics
            val clipRect = Rect(0, 0, clipWidth, textSize)
            textPaint.getTextBounds(text, 0, text.length, clipRect)
            if(isVertical) {
                // Index 0 is the text's length along its line, index 1 is the line thickness, and
                // both include the 5 px stroke width.
                returnValue[0] =  ((textPaint.measureText(text)+textPaint.strokeWidth+textYPadding).toInt())
                returnValue[1] =  ((kotlin.math.abs(metr.ascent)+metr.descent+textPaint.strokeWidth).toInt())
                // Here ascent and descent are truncated one at a time. With ascent -37.1, descent
                // 9.8 and a 5 px stroke, index 1 is 51 and index 2 is 37 + 9 = 46.
                returnValue[2] = (-metr.ascent.toInt()+metr.descent.toInt())
            }else{
                returnValue[0] =  (textPaint.measureText(text)+textPaint.strokeWidth).toInt()
                returnValue[1] =  (kotlin.math.abs(metr.ascent)+metr.descent+textPaint.strokeWidth).toInt()
                returnValue[2] = (-metr.ascent.toInt()+metr.descent.toInt())
            }
            return returnValue
        }

    }
    private external fun setLayerSizeCpp(width: Int, height: Int)
    private external fun initLayerCpp()
    private external fun drawLayerCpp()
    private external fun getRenderBufferCpp(array: IntArray, width: Int, height: Int)
    private external fun photoRenderCpp0()
    private external fun photoRenderCpp1()
    private external fun is360PhotoModeCpp(): Boolean
    private external fun destroyLayerCpp()


    private lateinit var bitmapcont: Continuation<Bitmap>
    private var layerID: Int = 0
    var cameraView: GLCameraSurfaceView? = null
    var printOptionEnable = false
    /**
     * Built on first use, so it is created only when a constructor outside edit mode asks for it.
     */
    private val mainEGLConfig by lazy {
        FallbackConfigChooser(context)
    }

    constructor(context: Context) : super(context) {
        // The context factory and config chooser go in before setRenderer, since GLSurfaceView
        // rejects them once the renderer is set.
        setEGLContextFactory(EglContextFactory())
        // Edit mode, the layout preview, skips the custom config chooser and its Crashlytics log
        // lines.
        if (!isInEditMode) {
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Main]:Start")
            setEGLConfigChooser(mainEGLConfig)
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Main]:End")
        }

        holder.setFormat(PixelFormat.OPAQUE)
        setRenderer(this)
        // Frames are drawn only on requestRender, and render mode is set after setRenderer, as
        // GLSurfaceView requires.
        renderMode = RENDERMODE_WHEN_DIRTY
        // Asks GLSurfaceView to keep the EGL context, and so the uploaded textures, across
        // onPause.
        preserveEGLContextOnPause = true
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setEGLContextFactory(EglContextFactory())
        if (!isInEditMode) {
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Main]:Start")
            setEGLConfigChooser(mainEGLConfig)
            FirebaseCrashlytics.getInstance().log("EGLConfigChooser[Main]:End")
        }

        holder.setFormat(PixelFormat.OPAQUE)
        setRenderer(this)
        renderMode = RENDERMODE_WHEN_DIRTY
        preserveEGLContextOnPause = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        super.surfaceDestroyed(holder)
    }
    /**
     * viewのonDestroy
     */
    fun onDestroyView(){
        // Releases the native layer through the native call.
        destroyLayerCpp()
    }

    /**
     * 画面回転時
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        DebugLog.logWarning("surface change:" + width + ", " + height)
    }


    override fun onResume() {
        DebugLog.logWarning("LifeCycle MainSurfaceView onResume")
        super.onResume()
    }
    override fun onPause() {
        super.onPause()

    }

    override fun onDrawFrame(gl: GL10) {
        Thread.currentThread().name = "GLMainSurface::onDrawFrame"
        // A capture frame runs photoRenderCpp0, draws the layer, reads it back, and then runs
        // photoRenderCpp1. The normal draw below then follows on every frame.
        if(printOptionEnable){
            photoRenderCpp0()
            drawLayerCpp()
            // In 360 mode only the alpha channel is written and cleared to 1, so colour is kept
            // and every read-back pixel is fully opaque.
            if(is360PhotoModeCpp()){
                gl.glColorMask(false, false, false, true)
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                gl.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                gl.glColorMask(true, true, true, true)
            }
            // Sends the queued GL commands to the GPU before the pixels are read.
            GLES20.glFlush()
            try {
                val w = width
                val h = height
                DebugLog.logWarning("w:${w}-----h:${h}")
                // The buffer covers the whole view, one int per pixel. A 1080 x 1920 view needs
                // 2,073,600 ints.
                val pixels = IntArray(w * h)
                val pixelBuffer = IntBuffer.wrap(pixels)
                pixelBuffer.position(0)
                // Rows come back bottom row first, with each pixel in R,G,B,A byte order.
                // Bitmap.createBitmap expects ARGB ints, and pixels is handed to getRenderBufferCpp
                // before the bitmap is built.
                GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
                getRenderBufferCpp(pixels, w, h)
                val bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
                DebugLog.logVerbose("PhotoRender:main render end")
                // The flag is cleared only on success, so a failed capture leaves the caller
                // suspended until a later frame succeeds. It is cleared before the resume, so a
                // request made right after the resume is kept.
                printOptionEnable = false
                bitmapcont.resumeWith(Result.success(bitmap))
            }
            catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // Runs on success and on failure alike, after the read-back attempt.
            photoRenderCpp1()
        }
        // Draws the frame normally, so a capture frame is followed by a regular on-screen draw.
        drawLayerCpp()

        // Runs at the end of every frame, capture or not.
        ARYama.instance.finishDisplayMain()
    }

    /**
     * 表示領域設定
     */
    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        setLayerSizeCpp(w, h)
        DebugLog.logWarning("surfaceChanged $w $h")
        DebugLog.logWarning("LifeCycle MainSurfaceView onSurfaceChanged $w $h")
        // Runs on the render thread. The casts need the context to be an ARYamaNaviActivity and a
        // fragment tagged MAIN to exist, or they throw.
        val fragment =((context as ARYamaNaviActivity).supportFragmentManager.findFragmentByTag("MAIN")) as ARYamaNaviFragment
        // setScreen runs only while this fragment is the first one its parent manager holds.
        if(fragment.parentFragmentManager.fragments[0] == fragment){
            fragment.setScreen()
        }
    }

    /**
     * サーフェイスが作られたタイミングで呼び出される
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // サーフェイス初期化
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        // Like the clear colour, this sets a value for later clears but clears nothing itself.
        GLES20.glClearDepthf(1.0f)

        // 各クラスの生成・データの初期化
        initLayerCpp()

        //イメージ設定
        setLayerSizeCpp(this.width, this.height)

    }


    /**
     * Suspends the caller until a frame resumes the continuation. requestRender is needed because
     * the view draws only on demand, and the flag must be set first so that frame takes the
     * capture path.
     */
    suspend fun photoRender(): Bitmap = suspendCoroutine {cont ->
        DebugLog.logVerbose("PhotoRender:main render start")
        bitmapcont = cont
        printOptionEnable = true
        requestRender()
    }
}
