package com.talnetor.ketpet.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.talnetor.ketpet.R
import kotlin.math.abs

/**
 * Takes over a drag along the video's time axis. The video is turned a quarter clockwise, so that
 * axis runs down the screen. onSeek gets 1.1f when a drag starts, then the share of the height
 * moved since the start, and 0.001f when it ends. The controls (outsideView) are laid out as wide as
 * the page is tall and as tall as it is wide, so that turned about (width/2, width/2) they fill it.
 */
class VideoParent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Movement up to touchSlop pixels is not a drag, so taps still reach the controls.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var onSeek: ((Float) -> Unit)? = null
    private var startY = 0f
    private var dragging = false

    fun setOnSeek(onSeek: ((Float) -> Unit)?) {
        this.onSeek = onSeek
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measured after super so these specs win: width and height swap, e.g. a 1080x1920 page
        // gives 1920x1080 controls.
        findViewById<View>(R.id.outsideView)?.measure(
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each new gesture starts fresh; a drag never carries over from the last one.
                startY = ev.y
                dragging = false
            }
            // Only vertical distance counts; sideways movement never starts a drag.
            MotionEvent.ACTION_MOVE -> if (!dragging && abs(ev.y - startY) > touchSlop) {
                dragging = true
                onSeek?.invoke(1.1f)
            }
        }
        // Returning true takes the gesture from the children: they get ACTION_CANCEL and later
        // events come to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The share is signed: 480px down on a 1920px-tall view gives 0.25, the same distance
            // up gives -0.25.
            MotionEvent.ACTION_MOVE -> if (dragging) onSeek?.invoke((event.y - startY) / height)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // The end marker is sent only if a drag had started.
                onSeek?.invoke(0.001f)
            }
        }
        // Returns true for every event, so a gesture this view holds stays with it.
        return true
    }
}
