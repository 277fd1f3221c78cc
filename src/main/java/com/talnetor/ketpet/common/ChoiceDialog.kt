/*
 * Builds one non-cancelable AlertDialog from choice_dialog at construction and reuses it. show
 * opens it at 72% of windowWidth, and each button closes it before running its own callback. The
 * hide flag tracks whether it is open, so show on an open dialog and dismiss on a closed one do
 * nothing.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R

/**
 * Two-button dialog. style 1 colours the confirm button blue, any other style red.
 */
class ChoiceDialog(
    context: Context,
    viewParent: ViewGroup,
    private val windowWidth: Int,
    confirmText: String,
    cancelText: String,
    private var onConfirm: (() -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null,
    tip: String = "",
    style: Int = 1
) {
    private val dialog: AlertDialog
    private var hide = true
    private val titleView: TextView

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.choice_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
        // Back and outside taps do not close it; only the two buttons do.
        dialog.setCancelable(false)
        titleView = view.findViewById(R.id._dialog_title)
        titleView.text = tip
        val confirmView = view.findViewById<TextView>(R.id._dialog_ok)
        confirmView.text = confirmText
        confirmView.setBackgroundColor(ContextCompat.getColor(context, if (style == 1) R.color.blue else R.color.red))
        confirmView.setOnClickListener {
            // Dismissing first sets hide back to true, so the callback may call show again.
            dismiss()
            onConfirm?.invoke()
        }
        val cancelView = view.findViewById<TextView>(R.id.cancel)
        cancelView.text = cancelText
        cancelView.setOnClickListener {
            dismiss()
            onCancel?.invoke()
        }
    }

    fun show() {
        if (hide) {
            dialog.show()
            dialog.window?.let {
                val params = it.attributes
                // For example, a windowWidth of 1000 px gives a dialog 720 px wide.
                params.width = (windowWidth * 1f * 0.72f).toInt()
                it.attributes = params
                it.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
                // No dimming behind the dialog.
                it.setDimAmount(0f)
            } ?: return
        }
        hide = false
    }

    private fun dismiss() {
        if (hide) return
        dialog.dismiss()
        hide = true
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /**
     * Replaces the callback that later confirm taps run.
     */
    fun setClickListener(onConfirm: () -> Unit) {
        this.onConfirm = onConfirm
    }
}
