/*
 * Builds a vertical column of buttons for one peak and sends each tap to an action. createView
 * picks the buttons from the selected flag, the fragment's photo mode and the default locale's
 * country. Peak actions call native code through the fragment and then clear the whole back stack.
 * Map actions launch an ACTION_VIEW intent only when some activity can handle it. bindView does
 * nothing, so every label reflects state at the moment the view was built.
 */
package com.vallaza.ARYamaNavi

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import java.util.Locale

/**
 * label, latitude and longitude feed only the map intents, while the native selection calls use
 * coord and data instead.
 */
internal class DetailItemYamaControl(
    private val fragment: DetailFragment,
    private val label: String,
    private val latitude: Double,
    private val longitude: Double,
    private val selected: Boolean
) : DetailItem() {
    /**
     * Both values are read from the fragment once, when this item is constructed, and are later
     * passed to selectObjectCpp by selectPeak and moveToPeak.
     */
    private val coord = fragment.coord
    private val data = fragment.data

    private fun deselectPeak(view: View) {
        // Passes zeros where selectPeak passes coord and data.
        fragment.selectObjectCpp(0, 0)
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, unlike
        // goBack, which pops only the top one.
        fragment.parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun toggleShowPeak(view: View) {
        setCheckFlagCpp()
        fragment.parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun selectPeak(view: View) {
        fragment.selectObjectCpp(coord, data)
        fragment.parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun moveToPeak(view: View) {
        fragment.selectObjectCpp(coord, data)
        (fragment.requireActivity() as ARYamaNaviActivity).setNotificationCpp("DroneMoveNotification")
        fragment.parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun openInMapApp(parent: ViewGroup, view: View) {
        // For example, 35.5,138.7 with label Peak becomes q=35.5%2C138.7(Peak): Uri.encode escapes
        // the comma but leaves the parentheses as they are.
        val encodedName = Uri.encode("$latitude,$longitude($label)")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$encodedName"))
        // resolveActivity returns null when no installed activity handles the intent, and in that
        // case the tap does nothing.
        if (intent.resolveActivity(parent.context.packageManager) != null) {
            ContextCompat.startActivity(parent.context, intent, null)
        }
    }

    private fun openGsiMap(parent: ViewGroup, view: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.gsi.go.jp/#14/$latitude/$longitude/"))
        if (intent.resolveActivity(parent.context.packageManager) != null) {
            ContextCompat.startActivity(parent.context, intent, null)
        }
    }

    private fun openOpenStreetMap(parent: ViewGroup, view: View) {
        // In the OpenStreetMap fragment, 14 is the zoom level, followed by latitude and longitude.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/#map=14/$latitude/$longitude/"))
        if (intent.resolveActivity(parent.context.packageManager) != null) {
            ContextCompat.startActivity(parent.context, intent, null)
        }
    }

    private fun goBack(view: View) {
        fragment.parentFragmentManager.popBackStack()
    }

    override fun getType(): Int {
        return DetailItem.DetailItemType.YamaControl.ordinal
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = LinearLayout(parent.context)
        // These padding values are in pixels, not dp.
        view.setPadding(100, 150, 100, 150)
        view.orientation = LinearLayout.VERTICAL
        // A selected peak gets deselect and show/hide buttons, and an unselected one gets only a
        // select button.
        if (selected) {
            run {
                val button = Button(parent.context)
                button.text = parent.context.resources.getString(R.string.DeselectPeak)
                button.setOnClickListener { view -> deselectPeak(view) }
                view.addView(button)
            }
            run {
                val button = Button(parent.context)
                // The native show flag is read once here, so the label does not change until the
                // view is created again.
                button.text = if (getShowFlagCpp())
                    parent.context.resources.getString(R.string.HidePeak)
                else
                    parent.context.resources.getString(R.string.ShowPeak)
                button.setOnClickListener { view -> toggleShowPeak(view) }
                view.addView(button)
            }
        } else {
            val button = Button(parent.context)
            button.text = parent.context.resources.getString(R.string.SelectPeak)
            button.setOnClickListener { view -> selectPeak(view) }
            view.addView(button)
        }
        // The move button appears only outside photo mode.
        if (!fragment.isPhotoMode()) {
            val button = Button(parent.context)
            button.text = parent.context.resources.getString(R.string.MoveToPeak)
            button.setOnClickListener { view -> moveToPeak(view) }
            view.addView(button)
        }
        run {
            val button = Button(parent.context)
            button.text = parent.context.resources.getString(R.string.OpenInMapApp)
            button.setOnClickListener { view -> openInMapApp(parent, view) }
            view.addView(button)
        }
        // Japanese locales get the GSI map, all others OpenStreetMap
        if (Locale.getDefault().country == Locale.JAPAN.country) {
            val button = Button(parent.context)
            button.text = "国土地理院地図で表示"
            view.addView(button)
            button.setOnClickListener { view -> openGsiMap(parent, view) }
        }
        // This test is the exact opposite of the one above, so exactly one of the two map buttons
        // is added.
        if (Locale.getDefault().country != Locale.JAPAN.country) {
            val button = Button(parent.context)
            button.text = "Open Street Map"
            view.addView(button)
            button.setOnClickListener { view -> openOpenStreetMap(parent, view) }
        }
        run {
            val button = Button(parent.context)
            button.text = parent.context.resources.getString(android.R.string.cancel)
            button.setOnClickListener { view -> goBack(view) }
            view.addView(button)
        }
        return view
    }

    override fun bindView(view: View?) {}

    /**
     * These are JNI methods, and calling one throws UnsatisfiedLinkError if no loaded native
     * library provides it.
     */
    private external fun getShowFlagCpp(): Boolean
    private external fun setCheckFlagCpp()

}
