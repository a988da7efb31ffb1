/*
 * Hosts a SettingsFragment for one preference XML inside a full-size ConstraintLayout, as a
 * PopupFragment. The XML id is stored in the arguments in init, and onCreateView reads it from
 * there, so a fragment rebuilt through the no-argument constructor still shows the right screen.
 * After the first layout pass a one-shot listener finds the popupPanel and popupBackDrop views,
 * raises the panel, and sends touches on both to the fragment's popupTouchListener.
 */
package com.vallaza.ARYamaNavi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView

/**
 * 設定のPopupFragment
 */
class SettingsPopupFragment @JvmOverloads constructor(
    private val xmlResId: Int = R.xml.settings
): PopupFragment() {
    // The screen is kept in the arguments, which a restored popup gets back.
    init { arguments = Bundle().apply { putInt("xml", xmlResId) } }

    /**
     * レイアウトの中で、Viewを生成する機能。
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = ConstraintLayout(requireContext())
        layout.id = View.generateViewId()
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val container = FragmentContainerView(requireContext())
        // A fixed id, so a child fragment restored after recreation finds its container again.
        container.id = R.id.settingsPopupContainer
        container.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(container)

        // replace swaps out whatever child the container already holds, including one the child
        // manager restored, so each view creation ends with a fresh SettingsFragment for the
        // stored XML.
        childFragmentManager.beginTransaction()
            .replace(container.id, SettingsFragment(requireArguments().getInt("xml")))
            .commitAllowingStateLoss()

        // Setup waits for the first global layout, because the views it looks up are not in the
        // tree built here.
        layout.viewTreeObserver.addOnGlobalLayoutListener(
            PopupLayoutListener(layout, this))

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
    }

    class PopupLayoutListener(
        private val layout: ConstraintLayout,
        private val fragment: SettingsPopupFragment
    ): ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Removing the listener first makes the setup run once rather than on every layout
            // pass.
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val panel = layout.findViewById<View>(R.id.popupPanel)
            // Elevation 4 lifts the panel, with its shadow, above the backdrop.
            panel.elevation = 4f
            panel.setOnTouchListener(this::popupTouchFromPanel)
            val backdrop = layout.findViewById<View>(R.id.popupBackDrop)
            backdrop.setOnTouchListener(this::popupTouchFromBackdrop)
        }

        private fun popupTouchFromPanel(v: View?, event: MotionEvent?): Boolean {
            // Both views forward to the same popupTouchListener on the fragment, passing the
            // touched view and event through unchanged.
            return fragment.popupTouchListener(v!!, event!!)
        }

        private fun popupTouchFromBackdrop(v: View?, event: MotionEvent?): Boolean {
            return fragment.popupTouchListener(v!!, event!!)
        }
    }
}
