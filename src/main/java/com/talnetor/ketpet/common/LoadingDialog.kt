/*
 * Wraps a non-cancelable AlertDialog around the loading_dialog layout and keeps its shown state in
 * hide, so repeated show or dismiss calls do nothing extra.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.view.LayoutInflater
import com.talnetor.ketpet.R

class LoadingDialog(
  context: Context,
  viewParent: ViewGroup,
  private val windowWidth: Int,
  title: String = ""
) {
  private var hide: Boolean = true

  private val dialog: AlertDialog

  private val titleView: TextView

  init {
    val content = LayoutInflater.from(context).inflate(R.layout.loading_dialog, viewParent, false)
    dialog = AlertDialog.Builder(context).setView(content).create()
    dialog.setCancelable(false)
    titleView = content.findViewById(R.id._dialog_title)
    if (title.isNotEmpty()) {
      titleView.text = title
    }
  }

  fun isShowing() = !hide

  fun show() {
    if (hide) {
      dialog.show()
      // Window attributes are set after show(); if there is no window, show returns here and hide
      // stays true.
      val window = dialog.window?:return
      val lp = window.attributes
      // Width is 33% of windowWidth, e.g. 1080 gives 356.
      lp.width = (windowWidth * 1.0f * 0.33f).toInt()
      window.attributes = lp
      window.setBackgroundDrawableResource(R.drawable.loading_dialog_background)
      window.setDimAmount(0f)
    }
    hide = false
  }

  fun dismiss() {
    if (hide) return
    dialog.dismiss()
    hide = true
  }

  fun setTitle(title: String) {
    titleView.text = title
  }
}
