package com.vallaza.ARYamaNavi

import android.view.View
import android.widget.AbsListView
import android.widget.Button

/**
 * Hidden when every row fits. Otherwise the rotation is 0 near the top and 180 after scrolling.
 */
class ScrollButtonListener(private val _button: Button) : AbsListView.OnScrollListener {
    override fun onScroll(view: AbsListView, i: Int, j: Int, k: Int) {
        if(j == k)
            _button.setVisibility(View.INVISIBLE)
        else {
            _button.setVisibility(View.VISIBLE)
            if (i < 2) _button.setRotation(0f) else _button.setRotation(180f)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // Do nothing
    }
}
