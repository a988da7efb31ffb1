/*
 * Shows a ListPreference as a row of Material toggle buttons, one per entry, and stores the
 * selected position as a string index rather than the entry value. Binding creates any missing
 * buttons, labels the visible ones and hides the extras, and checking a button persists its index
 * at once. A long press opens a dialog whose OK calls commit, which writes persistedValue back and
 * rechecks that button. persistedValue is set only from the XML default, so commit resets the
 * preference to that default. onSetInitialValue sets selectedIndex, which binding uses to check
 * the first button.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.get
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

class SegmentPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.preference.R.attr.dialogPreferenceStyle, defStyleRes: Int = 0
) : ListPreference(context, attrs, defStyleAttr, defStyleRes), Preference.OnPreferenceChangeListener, Committable {
    /**
     * Zero-based position of the checked button; onSetInitialValue clamps it into the range of
     * entries.
     */
    private var selectedIndex: Int = 0
    /**
     * Assigned on every bind; calling commit before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var segmentGroup: MaterialButtonToggleGroup
    /**
     * Starts as "0" or the XML default and is written unchanged by commit, so it must parse as an
     * index.
     */
    private var persistedValue: String = "0"

    init {
        //layoutResourceの追加は必要
        setWidgetLayoutResource(R.layout.preference_segmented_button)
        setLayoutResource(R.layout.preference_segmented_button)

        // Reads both app:defaultValue and android:defaultValue; the app attribute wins when both
        // are set.
        val customAttrAr = context.obtainStyledAttributes(attrs, androidx.preference.R.styleable.Preference, defStyleAttr, defStyleRes)
        if (customAttrAr.hasValue(androidx.preference.R.styleable.Preference_defaultValue)) {
            persistedValue = onGetDefaultValue(customAttrAr, androidx.preference.R.styleable.Preference_defaultValue) as String
        } else if (customAttrAr.hasValue(androidx.preference.R.styleable.Preference_android_defaultValue)) {
            persistedValue = onGetDefaultValue(customAttrAr, androidx.preference.R.styleable.Preference_android_defaultValue) as String
        }
        customAttrAr.recycle()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        setOnPreferenceChangeListener(this)
        holder.setDividerAllowedBelow(true)
        holder.itemView.setOnClickListener {
            // キャッチするが何もしない。他コンポーネントに渡さない。
        }
        holder.itemView.setOnLongClickListener {
            showSelectionDialog()
        }

        segmentGroup = holder.itemView.findViewById(R.id.pref_segmented_button_group)

        // create and add all button(s)
        while (segmentGroup.childCount < entries.size) {
            // Buttons are only ever added, so a re-bind with fewer entries leaves extra buttons,
            // which the loop below hides.
            val button = MaterialButton(ContextThemeWrapper(context, R.style.SegmentedButton),null,R.attr.materialButtonOutlinedStyle)
            button.setInsetTop(32)
            button.setInsetBottom(32)
            segmentGroup.addView(button)
            // Only a newly added button whose position equals selectedIndex gets checked; buttons
            // that already exist are not rechecked here.
            if (segmentGroup.childCount - 1 == selectedIndex) {
                segmentGroup.check(button.id)
            }
            // Fires on both check and uncheck, so the persisted index belongs to whichever button
            // changed last.
            button.addOnCheckedChangeListener { buttonTmp, _ ->
                selectedIndex = segmentGroup.indexOfChild(buttonTmp)
                persistString(selectedIndex.toString())
            }
        }
        for (index in 0 until segmentGroup.childCount) {
            val child = segmentGroup.getChildAt(index) as MaterialButton
            if (index < entries.size) {
                child.text = entries[index]
                child.visibility = View.VISIBLE
            } else {
                child.visibility = View.GONE
            }
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Stores the entry's position, not its value; an unknown value gives -1, which
        // onSetInitialValue later maps to 0.
        persistString(findIndexOfValue(newValue.toString()).toString())
        return true;
    }

    override fun commit() {
        sharedPreferences?.edit()?.apply {
            putString(key, persistedValue)
            apply()
            apply()
        }
        // persistedValue is parsed here, so a non-numeric default throws NumberFormatException.
        selectedIndex = persistedValue.toInt()
        val button = segmentGroup[selectedIndex] as MaterialButton
        button.setChecked(true)
        notifyChanged()
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(defaultValue)

        val value = if (defaultValue != null) defaultValue as String else persistedValue
        // The persisted string is an index: with default "2" and nothing stored, resultIdx is 2,
        // kept if there are at least three entries and otherwise replaced by 0.
        val resultIdx = getPersistedString(value).toInt()
        selectedIndex = when {
            resultIdx < 0 || entries.size <= resultIdx -> {
                // out of range index
                0
            }

            else -> resultIdx
        }
    }

    /**
     * @return true if consumed and skipping the system handling.
     */
    private fun showSelectionDialog(): Boolean {
        val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_ARYamaNavi_MaterialAlertDialog)
            .setMessage(title)
            .setPositiveButton(context.getString(R.string.button_ok)) { _, _ -> commit() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        dialog.show()
        return true
    }
}
