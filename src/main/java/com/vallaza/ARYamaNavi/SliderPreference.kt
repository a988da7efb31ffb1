/*
 * A settings row whose slider edits a float setting: integer SeekBar progress maps to minValue +
 * progress * stepSize, and a label shows the result using a format chosen by its sign, or "∞" at
 * the top when infiniteAtMax is set. The constructor reads range, step and formats from styled
 * attributes, and onBindViewHolder rewires the views on every bind. Dragging updates the label,
 * and releasing the slider stores the value. A long press on the row or a tap on the label opens a
 * numeric dialog whose OK and Reset buttons go through setValue, which stores the value and forces
 * a rebind.
 */
package com.vallaza.ARYamaNavi

import android.content.Context
import android.content.DialogInterface
import android.content.res.TypedArray
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SliderPreference : Preference, SeekBar.OnSeekBarChangeListener, Committable {


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.preferenceStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        layoutResource = R.layout.slider
        widgetLayoutResource = R.layout.slider
        val a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference, defStyleAttr, defStyleRes)
        unitPrefix =  a.getString(R.styleable.SliderPreference_unitPrefix) ?: ""
        unitSuffix =  a.getString(R.styleable.SliderPreference_unitSuffix) ?: ""
        minValue = a.getFloat(R.styleable.SliderPreference_minValue, 0.0f)
        maxValue = a.getFloat(R.styleable.SliderPreference_maxValue, 1.0f)
        stepSize = a.getFloat(R.styleable.SliderPreference_step, 0.1f)
        val defaultFormat = a.getString(R.styleable.SliderPreference_format) ?: "%.1f"
        // Each sign-specific format falls back to the general format, and that falls back to
        // "%.1f", so leaving out every format attribute gives one decimal place.
        positiveFormat = a.getString(R.styleable.SliderPreference_positiveFormat) ?: defaultFormat
        zeroFormat = a.getString(R.styleable.SliderPreference_zeroFormat) ?: defaultFormat
        negativeFormat = a.getString(R.styleable.SliderPreference_negativeFormat) ?: defaultFormat
        infiniteAtMax = a.getBoolean(R.styleable.SliderPreference_infiniteAtMax, false)
        a.recycle()
    }


    private lateinit var slider: SeekBar
    /**
     * Set when a drag starts and again 50 ms after each progress change; onStopTrackingTouch
     * stores this value, not the SeekBar's current progress.
     */
    private var touchProgress = 0
    private lateinit var valtext: TextView
    private lateinit var okButton: Button
    /**
     * Filled by onGetDefaultValue and used by both Reset in the dialog and commit().
     */
    private var defaultValue = 0.0f
    private var value = 0.0f
    private val unitPrefix: String
    private val unitSuffix: String
    private var minValue: Float
    private var maxValue: Float
    private var stepSize: Float
    private var positiveFormat: String
    private var zeroFormat: String
    private var negativeFormat: String
    private var infiniteAtMax: Boolean


    /**
     * Returns true so that the long-click listener consumes the press.
     */
    private fun showInputDialog(): Boolean {
        val input = EditText(context)
        input.maxLines = 1
        // The keyboard allows a minus sign only when the range includes negatives, and a decimal
        // point only when the step is below 1.
        var inputType = InputType.TYPE_CLASS_NUMBER
        if (minValue < 0) {
            inputType = inputType or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        if (stepSize < 1.0) {
            inputType = inputType or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        input.inputType = inputType
        input.gravity = Gravity.CENTER
        // The text is set before the filter is installed, so the filter, which touches okButton,
        // does not run before okButton is assigned below.
        input.setText(formatValue(getProgressValue()))
        input.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                val head = dest.subSequence(0, dstart).toString()
                val replacement = source.subSequence(start, end).toString()
                val tail = dest.subSequence(dend, dest.length).toString()
                val inputValueString = head + replacement + tail
                DebugLog.logWarning("filter[${source}][$dest]:" + inputValueString)
                val inputValue = inputValueString.toFloatOrNull()
                if (inputValue != null && (inputValue < minValue || inputValue > maxValue)) {
                    okButton.isEnabled = false
                    return@InputFilter source
                } else if (inputValue != null) {
                    okButton.isEnabled = true
                }
                source
            }
        )

        // okButton is the dialog's positive button, taken after show(). If the text does not
        // parse, OK falls back to the slider's current value.
        okButton = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setMessage(
                "$title" + "\n" +
                        formatValue(minValue) + "〜" + String.format(positiveFormat, maxValue)
            )
            .setView(input)
            .setNeutralButton(context.getString(R.string.pref_reset),
                DialogInterface.OnClickListener { _, _ ->
                    setValue(defaultValue)
                })
            .setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { _, _ ->
                    // 何もしない
                })
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    setValue(input.text.toString().toFloatOrNull() ?: getProgressValue())
            }).show().getButton(
            AlertDialog.BUTTON_POSITIVE)
        return true
    }

    fun getProgressValue(): Float {
        // For example, min 0, step 0.1 and progress 25 give 2.5. This needs the slider to have
        // been bound first.
        return minValue + slider.progress * stepSize
    }

    fun setValue(newValue: Float) {
        // ただ値を設定するわけではない
        value = newValue
        persistFloat(value)
        notifyChanged()
        // ↑これによりVHを経由して強制的にupdateValueTextが呼ばれる
    }

    /**
     * Ignores the configured formats and gives one decimal when the step is below 1, otherwise
     * none; it is used only by the dialog.
     */
    private fun formatValue(value: Float): String {
        return if (stepSize < 1.0) {
            String.format("%.1f", value)
        } else {
            String.format("%.0f", value)
        }
    }

    private fun updateValueText(progress: Int) {
        // For example, min -5, step 0.5 and progress 10 give 0.0, which uses zeroFormat.
        val value = minValue + progress * stepSize
        if (value >= maxValue && infiniteAtMax) {
            valtext.text = "∞"
        } else if (value > 0) {
            valtext.text = String.format(positiveFormat, value)
        } else if (value < 0) {
            valtext.text = String.format(negativeFormat, value)
        } else {
            valtext.text = String.format(zeroFormat, value)
        }
    }

    override fun onBindViewHolder(vh: PreferenceViewHolder) {
        super.onBindViewHolder(vh)
        slider = vh.findViewById(R.id.slider) as SeekBar
        valtext = vh.findViewById(R.id.valueText) as TextView
        slider.setOnSeekBarChangeListener(this)
        // Adding 0.5 before truncating rounds to the nearest step, so that (1.0 - 0.0) / 0.1,
        // which is slightly under 10 in float, still gives max 10. With the same rounding, a
        // stored value of 0.3 becomes progress 3.
        slider.max = ((maxValue - minValue) / stepSize + 0.5).toInt()
        slider.progress = ((value - minValue) / stepSize + 0.5).toInt()
        vh.setDividerAllowedBelow(true)
        updateValueText(slider.progress)
        vh.itemView.setOnLongClickListener{
            showInputDialog()
        }

        vh.findViewById(R.id.valueText).setOnClickListener{
            showInputDialog()
        }

        // A touch anywhere in the row, within the slider's horizontal span, is shifted by
        // slider.left and handed to the slider, so the whole row height can drag the thumb.
        // Touches outside that span go to the row as usual.
        vh.itemView.setOnTouchListener { v, event ->
            if (slider.left <= event.x && event.x <= slider.right) {
                event.setLocation(event.x - slider.left, event.y)
                slider.onTouchEvent(event)
                true
            } else {
                v.onTouchEvent(event)
            }
        }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        // Keeps the XML default for later resets, using 0 when the attribute does not hold a
        // float.
        defaultValue = a.getFloat(index, 0.0f)
        return defaultValue
    }

    override fun commit() {
        setValue(defaultValue)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // Reads the stored value, falling back to the given default if it is a Float, and
        // otherwise to the default kept by onGetDefaultValue.
        value = getPersistedFloat(defaultValue as? Float ?: this.defaultValue)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateValueText(progress)
        // The label updates at once, but touchProgress follows 50 ms later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            touchProgress = progress
        }, 50)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        touchProgress = seekBar?.progress ?: 0
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val progress = touchProgress
        updateValueText(progress)
        // The value is stored without notifyChanged, so the row is not rebound after a drag.
        value = minValue + progress * stepSize
        try {
            persistFloat(value)
        } catch (e: Exception) {
            DebugLog.logInfo("Exception Settings [${key}]:$value")
            FirebaseCrashlytics.getInstance().recordException(e)
            val editor = sharedPreferences!!.edit()
            editor.remove(key)
            editor.putFloat(key, value)
            editor.apply()
        }
    }

}
