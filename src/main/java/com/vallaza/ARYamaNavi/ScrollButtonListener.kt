/*
 * Updates a skip button on every scroll of a list: hidden when all items are visible, otherwise
 * shown with rotation 0 while the first visible item is below 2, and 180 further down.
 * DetailFragment reads this rotation to decide its scroll direction.
 */
package com.vallaza.ARYamaNavi

import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ListView

class ScrollButtonListener(
    val listView: ListView?,
    val skipButton: Button
) : AbsListView.OnScrollListener {
    constructor(skipButton: Button) : this(null, skipButton)

    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        DebugLog.logWarning("onscroll:$firstVisibleItem $visibleItemCount $totalItemCount  " + (listView ?: view).scrollY)
        skipButton.apply {
            if (visibleItemCount == totalItemCount) {
                visibility = View.INVISIBLE
            } else {
                visibility = View.VISIBLE
                rotation = if (firstVisibleItem < 2) {
                    0.0F
                } else {
                    180.0F
                }
            }
        }
    }
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
    }
}
