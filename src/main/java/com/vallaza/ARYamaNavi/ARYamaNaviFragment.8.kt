package com.vallaza.ARYamaNavi

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.PointF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import androidx.appcompat.widget.f_2
import androidx.fragment.app.Fragment
import app.binding.CameraScreenBinding
import com.vallaza.ARYamaNavi.DebugLog
import com.vallaza.ARYamaNavi.FragmentScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.ArrayDeque
import kotlin.math.abs

class ARYamaNaviFragment : Fragment(){
    companion object {
        private var adwait: Int = 0

        /**
         * A null group, or a child that is not f_2, leaves the title unchanged.
         */
        private fun setSegmentTitleAction(group: MaterialButtonToggleGroup?, i: Int, text: String) {
            (group?.getChildAt(i) as? f_2)?.text = text
        }

        private fun setSelectedSegmentIndexAction(group: MaterialButtonToggleGroup?, i: Int) {
            group?.e(group.getChildAt(i).id)
        }

        private fun shotFinishAction(
            it: ARYamaNaviFragment
        ) {
            it.cameraStill()
        }
    }
    private var mInterstitialAd: InterstitialAd? = null
    var onActivityF = false
    var resumeintent : Intent? = null
    private lateinit var dateBlink: ObjectAnimator
    private lateinit var timeBlink: ObjectAnimator

    internal var _binding: CameraScreenBinding? = null

    var filterValues = arrayOf<List<Float>>()
    val filterRangeValues = arrayOf<List<Float>>()
    var mRevAction: Runnable? = null
    var mFwdAction: Runnable? = null

    val scope : FragmentScope

    val items = arrayOf<CharSequence>(
        "ピッチ１°以下",
        "山号",
        "GPT限界線",
        "ＧＰＳ精度表示",
        "ヘッドアップ表示",
        "今日の表示",
        "しきい値表示"
    )
    /**
     * Indexed in parallel with items.
     */
    val itemsChecked = BooleanArray(items.size)
    var sensorMode = 0
    internal var toastTexts = ArrayDeque<String>()
    private class ToastFadeOutListener(private val button: Button, private val fragment: ARYamaNaviFragment) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

        override fun onAnimationEnd(animator: Animator) {
            button.visibility = View.INVISIBLE
            // The empty check keeps removeFirst from throwing NoSuchElementException on an empty
            // deque.
            if (fragment.toastTexts.isEmpty()){
                return
            }
            fragment.toastTexts.removeFirst()
            fragment.setToastSub()
        }
    }

    private class ToastFadeInListener(private val button: Button) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            button.visibility = View.VISIBLE
            button.alpha = 0.0f
        }
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

    }

    internal fun setToastSub(){

        // The head of toastTexts stays queued while it is on screen. ToastFadeOutListener removes
        // it only after the fade-out ends, then shows the next entry, so the queue plays one text
        // at a time.
        val text = (toastTexts.firstOrNull() ?: return)

        val handler = Handler(Looper.getMainLooper())
        val button = _binding?.disconnectButton ?: return
        handler.post {
            run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    button.setLineBreakStyle(3)
                    button.setLineBreakWordStyle(1)
                }
                    button.text = text
                    val alpha = button.alpha
                    val animator =
                        ObjectAnimator.ofFloat(button, "alpha", alpha, 1.0f)
                    // Fade-in time scales with the opacity still missing. From alpha 0.4 it takes
                    // (1.0 - 0.4) * 500 = 300 ms, and an already opaque button gets 0 ms.
                    animator.duration = (abs(1.0f - alpha) * 500.0).toLong()
                    animator.addListener(ToastFadeInListener(button))
                    animator.start()

            }
        }
        // Fade-out starts 4000 ms after the fade-in is posted, whatever the fade-in length.
        handler.postDelayed({
            run {
                val animator =
                    ObjectAnimator.ofFloat(button, "alpha", 1.0f, 0.0f)
                animator.duration = 500
                animator.addListener(ToastFadeOutListener(button, this))
                animator.start()
            }
        }, 4000)

    }

    private fun showInterstitialAd() {
        // adwait drops by one on every call, even when no ad is loaded.
        adwait--
        mInterstitialAd?.run {
            mInterstitialAd?.show(requireActivity())
            mInterstitialAd = null
            // Next wait count comes from remote config, randomised below its absolute value
            adwait =
                RemoteConfig.getNumber(
                    "ad_type")
                    .toInt()
            // With a value of 0 the range would be 0..-1, and random() throws on an empty range. A
            // configured 3 or -3 yields 0, 1 or 2.
            if (adwait !=0) {
                    adwait = (0..abs(adwait)-1).random()
            }

        }

    }

    internal fun startTimeAnime(){
        Handler(Looper.getMainLooper()).post {

            dateBlink.start()
            timeBlink.start()

        }
    }


    /**
     * dateBlink and timeBlink are lateinit and must be assigned before this or startTimeAnime
     * runs.
     */
    private fun stopTimeAnime() {
        Handler(Looper.getMainLooper()).post {
            dateBlink.cancel()
            timeBlink.cancel()
            // Cancelling stops the animators where they are, so these buttons are set back to full
            // opacity.
            _binding?.zoomOutButton?.alpha = 1.0f
            _binding?.connectButton?.alpha = 1.0f
        }
    }




    fun cameraShot(){
        DebugLog.logWarning("SHOT START")
        vibrate(5)
        cameraShotSub(false)
    }

    fun cameraStill(){
        DebugLog.logWarning("STILL START")
        vibrate(5)
        cameraShotSub(true)
    }

    fun drawCircle(x: Float, y: Float, radius: Float, alpha: Float) {
        val circle = CircleView(requireContext())
        circle.layoutParams = androidx.constraintlayout.widget.f_2(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        circle.layoutParams.width = radius.toInt() * 2
        circle.layoutParams.height = radius.toInt() * 2
        // The view is shifted by the radius so its centre lands on (x, y). With x = 100 and radius
        // 20, left is 80 and width is 40.
        circle.x = x - radius
        circle.y = y - radius
        circle.radius = radius
        circle.alpha = alpha
        circle.circleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // The binding may already be cleared when the animation ends, so the removal is
                // skipped then.
                _binding?.bottomLayout?.removeView(circle)
            }

        })
        binding.bottomLayout.addView(circle)
        circle.playAnimation()

    }


    class PointOffset(pointX: Float, pointY: Float, offsetX: Float, offsetY: Float){
        var point = PointF(pointX, pointY)
            private set
        var offset = FloatPair (offsetX, offsetY)
    }




}
