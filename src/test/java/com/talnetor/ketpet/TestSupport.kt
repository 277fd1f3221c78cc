package com.talnetor.ketpet

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the main looper, its clock moving on with real time, so that the app's background threads
 * and delayed posts both work, until done() or a timeout.
 */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Lets pending work run for a while. */
fun idleFor(ms: Long) {
    idleUntil(ms) { false }
}

/** Texts of the shown text views under view, in drawing order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The dialogs on screen now. */
fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }
