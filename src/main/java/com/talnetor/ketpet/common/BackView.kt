/*
 * Text view that draws a back chevron in its left padding, stroked in the current text colour,
 * with the title beside it.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R

/**
 * Back arrow followed by the page title, both in the text colour (backViewDefaultColor unless the
 * layout sets one).
 */
class BackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Pixels per dp, used to scale every size below.
     */
    private val unit = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        // The default colour applies only when the layout's XML gives no android:textColor.
        if (attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") == null) {
            setTextColor(ContextCompat.getColor(context, R.color.backViewDefaultColor))
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        gravity = Gravity.CENTER_VERTICAL
        // The 40 dp left padding keeps the text clear of the chevron, which is drawn between 16
        // and 24 dp.
        setPadding((40 * unit).toInt(), 0, (16 * unit).toInt(), 0)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * unit
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height / 2f
        path.reset()
        // The chevron points left and is centred vertically: at density 2 and a height of 96 px it
        // runs from (48, 32) to (32, 48) to (48, 64).
        path.moveTo(24 * unit, cy - 8 * unit)
        path.lineTo(16 * unit, cy)
        path.lineTo(24 * unit, cy + 8 * unit)
        // The colour is read on every draw, so a later setTextColor also recolours the arrow.
        paint.color = currentTextColor
        canvas.drawPath(path, paint)
    }
}
