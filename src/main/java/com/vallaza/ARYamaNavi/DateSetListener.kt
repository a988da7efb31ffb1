package com.vallaza.ARYamaNavi

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Calendar

/**
 * Moves the sky time to the picked date, keeping cal's time of day, and shows the time controls.
 */
class DateSetListener(
    private val cal: Calendar,
    private val fragment: ARYamaNaviFragment
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        cal.set(year, month, dayOfMonth)
        fragment.arYama?.let { it.addTime(cal.timeInMillis / 1000.0 - (it.sec1970 + it.offset1970)) }
        showTimeControls(fragment)
    }
}
