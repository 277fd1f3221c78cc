/*
 * Keeps one vertical LinearLayout as the dialog's view. setData refills it with one tappable row
 * per model, and show opens the dialog at 72% of windowWidth.
 */
package com.talnetor.ketpet.view

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R

/**
 * Dialog listing the choices of one blank; a tap closes it and hands the choice to its model.
 */
class OptionsDialog(private val context: Context, private val windowWidth: Int) {
    private val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val dialog = AlertDialog.Builder(context).setView(layout).create()

    fun setData(data: List<QuestionsFragment.OptionsDialogModel>) {
        // Clears the rows of any earlier call, so reusing the dialog never stacks old choices.
        layout.removeAllViews()
        // The same padding goes on all four sides of every row.
        val padding = context.resources.getDimensionPixelSize(R.dimen.questionTitlePadding)
        for (model in data) {
            layout.addView(TextView(context).apply {
                text = model.title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(ContextCompat.getColor(context, R.color.textGrayColor))
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // Closes before the callback, so the callback runs with the dialog already
                    // gone.
                    dialog.dismiss()
                    model.onClick(model)
                }
            })
        }
    }

    fun show() {
        dialog.show()
        dialog.window?.let {
            val params = it.attributes
            // A windowWidth of 1080 px gives 777 px, because the product 777.6 is truncated.
            params.width = (windowWidth * 0.72f).toInt()
            it.attributes = params
            it.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
        }
    }
}
