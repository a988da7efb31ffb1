/*
 * This is the time-picker callback plus a helper it shares with the date listener. onTimeSet
 * writes the picked hour and minute into cal and moves the sky clock by the difference.
 * showTimeControls then reveals five time buttons, records the change in shareData and starts the
 * time animation.
 */
package com.vallaza.ARYamaNavi

import android.app.TimePickerDialog
import android.view.View
import android.widget.TimePicker
import java.util.Calendar

/**
 * Moves the sky time to the picked hour and minute of cal's day and shows the time controls.
 */
class TimeSetListener(
    private val cal: Calendar,
    private val fragment: ARYamaNaviFragment
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)
        // Adds the gap in seconds between cal's instant and sec1970 + offset1970; nothing is added
        // when arYama is null.
        fragment.arYama?.let { it.addTime(cal.timeInMillis / 1000.0 - (it.sec1970 + it.offset1970)) }
        showTimeControls(fragment)
    }
}

/**
 * Each view is reached through the nullable binding, so after the fragment's view is gone only the
 * shareData flag and the animation call take effect.
 */
internal fun showTimeControls(fragment: ARYamaNaviFragment) {
    fragment._binding?.resetButton?.visibility = View.VISIBLE
    fragment._binding?.zoomOutButton?.visibility = View.VISIBLE
    fragment._binding?.connectButton?.visibility = View.VISIBLE
    fragment._binding?.modeButton?.visibility = View.VISIBLE
    fragment._binding?.playButton?.visibility = View.VISIBLE
    fragment.shareData.setTimeChanged(true)
    fragment.startTimeAnime()
}
