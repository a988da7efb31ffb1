package com.vallaza.ARYamaNavi

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Help screen of the main menu: shows the manual page.
 */
class HelpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(getString(R.string.all_manual_url))
    }

    /** The menu's help item locked the main screen (onActivityF) while this screen is open. */
    override fun onDestroy() {
        super.onDestroy()
        ARYamaNaviFragment.instance.onActivityF = false
    }
}
