/*
 * Wraps an AlertDialog inflated from tips_dialog that shows a title and a confirm button. Tapping
 * confirm dismisses the dialog and then runs the hide callback. The hide flag tracks whether the
 * dialog is visible, so show and dismiss act only on a change of state. The same dialog instance
 * can be shown again after it is dismissed.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.ketpet.R

class TipsDialog(
    context: Context,
    viewParent: ViewGroup,
    private val windowWidth: Int,
    hideCallback: (() -> Unit)? = {},
    title: String = ""
) {
    private val dialog: AlertDialog
    private var hide = true
    private val titleView: TextView
    private val confirmView: TextView
    private var onHideCallback: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.tips_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
        // hide is still true here, so back presses and outside touches do not cancel the dialog;
        // only confirm closes it.
        dialog.setCancelable(!hide)
        titleView = view.findViewById(R.id._dialog_title)
        confirmView = view.findViewById(R.id._dialog_ok)
        titleView.text = title
        onHideCallback = hideCallback
        confirmView.setOnClickListener {
            dismiss()
            // Dismissal runs first, so the callback runs with the dialog already hidden.
            onHideCallback?.invoke()
        }
    }

    fun show() {
        if (hide) {
            dialog.show()
            dialog.window?.let {
                val params = it.attributes
                // Width is 72% of windowWidth; for example, 1080 gives 777.6, which truncates to
                // 777.
                params.width = (windowWidth * 1f * 0.72f).toInt()
                it.attributes = params
                it.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
                it.setDimAmount(0f)
            } ?: return
        }
        // If the window is null, the method returns early and hide stays true.
        hide = false
    }

    private fun dismiss() {
        if (hide) return
        // dismiss() keeps the dialog instance so it can be shown again.
        dialog.dismiss()
        hide = true
    }

    fun setOnHideCallback(hideCallback: (() -> Unit)?) {
        onHideCallback = hideCallback
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setConfirmText(str: String) {
        confirmView.text = str
    }
}
