/*
 * A switch setting with a custom layout whose long press offers a reset to its XML default. The
 * constructor reads the default value, checking the app-namespace attribute first, then the
 * android one, and defaults to true when neither is set; it keeps this value in checked. A long
 * press on the row or on the switch opens a confirmation dialog, and confirming calls commit,
 * which writes that default back and updates the switch.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

class SwitchPreference : SwitchPreferenceCompat, Committable {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.switchPreferenceCompatStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.switch_dbyl
        widgetLayoutResource = R.layout.switch_dbyl
        var tempChecked = true
        val a =
            context.obtainStyledAttributes(attrs, androidx.preference.R.styleable.Preference, defStyleAttr, defStyleRes)
        if (a.hasValue(androidx.preference.R.styleable.Preference_defaultValue)) {
            // onGetDefaultValue comes from the two-state base class and reads the attribute as a
            // Boolean.
            tempChecked = onGetDefaultValue(a, androidx.preference.R.styleable.Preference_defaultValue) as Boolean
        } else if (a.hasValue(androidx.preference.R.styleable.Preference_android_defaultValue)) {
            tempChecked = onGetDefaultValue(a, androidx.preference.R.styleable.Preference_android_defaultValue) as Boolean
        }
        a.recycle()
        checked = tempChecked
    }

    /**
     * This holds the default value, not the switch's current state. The initializer runs before
     * the constructor body, so the constructor's value wins.
     */
    private var checked = true

    override fun onBindViewHolder(vh: PreferenceViewHolder) {
        super.onBindViewHolder(vh)
        vh.setDividerAllowedBelow(true)
        vh.itemView.setOnLongClickListener{ showConfirmDialog() }
        vh.findViewById(R.id.switchWidget).setOnLongClickListener{ showConfirmDialog() }
    }

    override fun onClick() {
        super.onClick()
    }

    override fun commit() {
        // The editor is null when the preference has no store, in which case only setChecked runs.
        // notifyChanged then rebinds the row.
        val editor = sharedPreferences?.edit()
        if (editor != null){
            editor.putBoolean(key, checked)
            editor.apply()
            editor.apply()
        }
        setChecked(checked)
        notifyChanged()
    }

    private fun showConfirmDialog(): Boolean{
        // Reached from either long-click listener; returning true consumes the long press.
        AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setMessage(title.toString())
            .setPositiveButton(context.getString(R.string.pref_reset), DialogInterface.OnClickListener { _, _ ->
                commit()
            })
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                // 何もしない
            }).create().show()
        return true
    }
}
