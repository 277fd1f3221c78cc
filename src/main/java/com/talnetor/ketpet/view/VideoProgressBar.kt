/*
 * Draws three left-aligned bars in order, each over the one before: dark grey across the full
 * width, light grey up to buffer and blue up to schedule. Each setter triggers a redraw. With a
 * width of 200, buffer 0.5 and schedule 0.25, light grey spans 0 to 100 px and blue spans 0 to 50.
 */
package com.talnetor.ketpet.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R

/**
 * Bar of the video's length: buffered part light, played part (the schedule) in blue; both are
 * fractions from 0 to 1.
 */
class VideoProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var buffer = 0f
    private var schedule = 0f

    fun setBuffer(buffer: Float) {
        this.buffer = buffer
        invalidate()
    }

    fun setSchedule(schedule: Float) {
        this.schedule = schedule
        invalidate()
    }

    fun getSchedule() = schedule

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Values are not clamped, and the blue bar covers the light one wherever schedule exceeds
        // buffer.
        paint.color = Color.DKGRAY
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, w * buffer, h, paint)
        paint.color = ContextCompat.getColor(context, R.color.blue)
        canvas.drawRect(0f, 0f, w * schedule, h, paint)
    }
}
