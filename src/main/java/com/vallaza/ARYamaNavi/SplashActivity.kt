/*
 * Shows a splash screen with a fading logo, then, after a delay on the main-thread handler,
 * replaces itself with ARYamaNaviActivity.
 */
package com.vallaza.ARYamaNavi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

class SplashActivity : androidx.appcompat.app.AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.logWarning("====================== Splash On Create ======================")
        // The theme is set before super.onCreate and the title feature is requested before
        // setContentView, because the window needs both before content is created.
        this.setTheme(R.style.MaterialTheme)
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.splash)

        // Fades the logo in over 500 ms and holds the final state; the text view stays hidden.
        val animation:AlphaAnimation = AlphaAnimation( 0.0f, 1.0f )
        animation.setDuration(500)
        animation.setFillAfter(true)

        this.findViewById<ImageView>(R.id.imageView).alpha = 1.0f
        this.findViewById<ImageView>(R.id.imageView).startAnimation(animation)
        this.findViewById<TextView>(R.id.splashTextView).alpha = 0f

        //アニメーション時間分を待ってから遷移開始
        handler.postDelayed(Runnable { doNothing() }, 1200);
        // After 2 seconds the main activity starts with a fade, and finish keeps back navigation
        // from returning to the splash.
        handler.postDelayed(Runnable { startMainActivity(this) }, 2000);
    }


    private fun startMainActivity(activity: SplashActivity) {
        val intent = Intent(activity.application, ARYamaNaviActivity::class.java)
        activity.startActivity(intent)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        activity.finish()
    }

    private fun doNothing(){}

    override fun onDestroy() {
        // Leaving the splash early drops the hand-over, so the main activity is not started.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
