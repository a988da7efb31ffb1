/*
 * Shows a bottom sheet built from layout_action_sheet with positive, negative and cancel buttons,
 * and passes each choice to a callback that the caller registers through the setters. Each button
 * closes the sheet first and then runs its own callback. Cancelling with back or an outside tap
 * runs the cancel callback through onCancel. When shown, the sheet opens fully expanded and skips
 * the collapsed state.
 */
package com.vallaza.ARYamaNavi

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ActionSheetDialog : BottomSheetDialogFragment() {

    /**
     * Each callback is optional. When a listener is null, the matching button only dismisses the
     * sheet.
     */
    private var positiveListener: (() -> Unit)? = null
    private var negativeListener: (() -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    companion object DialogCompanion{

    }

    /**
     * Runs when the sheet is cancelled rather than dismissed by a button, so the cancel callback
     * covers back-press and outside-tap cancellation as well as the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }


    /**
     * The buttons are wired here because they exist only after onCreateView has inflated the
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.positive)
            .setOnClickListener { onPositiveClick(this, it) }
        view.findViewById<Button>(R.id.negative)
            .setOnClickListener { onNegativeClick(this, it) }
        view.findViewById<Button>(R.id.cancel)
            .setOnClickListener { onCancelClick(this, it) }


    }

    fun setCancelListener(listener: () -> Unit) {
        this.cancelListener = listener
    }
    fun setPositiveListener(listener: () -> Unit) {
        this.positiveListener = listener
    }
    fun setNegativeListener(listener: () -> Unit) {
        this.negativeListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The bottom sheet container is looked up when the dialog is shown, after its content view
        // exists.
        dialog.setOnShowListener { applyBottomSheetBehavior(it) }
        return dialog
    }

    private fun applyBottomSheetBehavior(dialog: DialogInterface) {
        (dialog as BottomSheetDialog).findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.let {
            // With the sheet expanded and skipCollapsed set, it opens at full height and hides
            // when dragged down instead of stopping at a peek height.
            BottomSheetBehavior.from(it).apply {
                this.state = BottomSheetBehavior.STATE_EXPANDED
                this.skipCollapsed = true
                this.isHideable = true
            }
        }
    }

    /**
     * Dismisses before calling back, so the callback runs while the sheet is already closing.
     */
    private fun onPositiveClick(sheet: ActionSheetDialog, view: View) {
        sheet.dismiss()
        sheet.positiveListener?.invoke()
    }

    private fun onNegativeClick(sheet: ActionSheetDialog, view: View) {
        sheet.dismiss()
        sheet.negativeListener?.invoke()
    }

    private fun onCancelClick(sheet: ActionSheetDialog, view: View) {
        sheet.dismiss()
        sheet.cancelListener?.invoke()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(
            R.layout.layout_action_sheet,
            container,
            false
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
           }
}
