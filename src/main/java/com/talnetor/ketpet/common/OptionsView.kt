/*
 * Draws a round option badge: an outlined circle with a centered letter, or, once answered, a
 * filled circle with a check mark or a cross. A byte of bit flags holds the state; setStatusChange
 * ORs bits in, clearStatus zeroes them, and both request a redraw. onMeasure sets the radius that
 * onDraw uses. One shared Paint is reset to the color and style that each draw step needs.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R
import kotlin.experimental.and
import kotlin.experimental.or

class OptionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    /**
     * Bit 0 marks the badge as answered and bits 1 and 2 hold the result; MASK keeps only those
     * two bits so that onDraw can match exactly one of them.
     */
    companion object {
        private const val NONE:Byte = 0b000
        const val ANSWERED:Byte = 0b001
        const val CORRECT     :Byte = 0b010
        const val ERROR       :Byte = 0b100
        private const val MASK:Byte = 0b110
    }
    var text:String = "A"

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var radius = 0F
    private var status:Byte = NONE
    private val rect = Rect()
    private var defStrokeWidth = 0F
    /**
     * Text size doubles as the glyph size and the base of the measured size; the stroke width from
     * attributes replaces the default for every draw.
     */
    init {
        val defSize = resources.getDimension(R.dimen.optionsDefSize)
        defStrokeWidth = resources.getDimension(R.dimen.optionsDefStrokeWidth)
        paint.color = Color.BLACK
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.OptionsView)
            val size = ta.getDimension(R.styleable.OptionsView_size, defSize)
            defStrokeWidth = ta.getDimension(R.styleable.OptionsView_strokeWidth, defStrokeWidth)
            text = ta.getString(R.styleable.OptionsView_text) ?: text
            paint.textSize = size
            paint.strokeWidth = defStrokeWidth
            ta.recycle()
        }else{
            paint.strokeWidth = defStrokeWidth
            paint.textSize = defSize
        }
    }
    /**
     * Both measure specs are ignored: the height is the text size plus two margins, and the width
     * adds two more margins. Example: text size 40 and margin 10 give size 60, a view of 80 by 60,
     * and a radius of 30 - 2 = 28.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val margin = resources.getDimension(R.dimen.optionsDefMargin)
        val doubleMargin = (margin+margin).toInt()
        val size = paint.textSize.toInt()+doubleMargin
        radius = (size shr 1)-(margin*0.2F)
        setMeasuredDimension(doubleMargin+size, size)
    }

    override fun onDraw(canvas: Canvas) {
        // Half the height is used for both axes, so the circle sits in the left square and the
        // extra width stays blank.
        val center = (measuredHeight/2).toFloat()
        if (status and ANSWERED == NONE) {
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            canvas.drawCircle(center, center, radius, paint)
            // Draw Stroke
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = defStrokeWidth
            canvas.drawCircle(center, center, radius, paint)
            // Draw Text
            paint.style = Paint.Style.FILL
            val fm = paint.fontMetrics
            // Only the first character's bounds are measured. The x position is shifted by the
            // midpoint of those bounds and the y position by the midpoint of the font's top and
            // bottom, so the glyph centers on the circle.
            paint.getTextBounds(text, 0, 1, rect)
            canvas.drawText(
                text,
                center-rect.left/2-rect.right/2,
                center - fm.bottom/2 - fm.top/2,
                paint
            )
        } else when (status and MASK) {
            // Two calls with different values can set both result bits. The masked value then
            // matches neither branch, and nothing is drawn until clearStatus runs.
            CORRECT -> {
                paint.color = ContextCompat.getColor(context, R.color.blue)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(center, center, radius, paint)
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeWidth = defStrokeWidth
                // The check mark is built in height units h: it starts at (h/4, h/2), goes
                // down-right by 0.175h, then up to (0.75h, 0.35h), all shifted by padding. For h =
                // 60 the points are (15, 30), (25.5, 40.5) and (45, 21).
                measuredHeight.let {
                    val length = it*0.175F
                    val cx = it shr 2
                    val cy = it shr 1
                    val startPaddingX = cx+paddingLeft
                    val startPaddingY = cy+paddingTop
                    path.reset()
                    path.moveTo(startPaddingX.toFloat(), startPaddingY.toFloat())
                    path.lineTo(startPaddingX+length, startPaddingY+length)
                    path.lineTo(it*0.75F+paddingLeft, it*0.35F+paddingTop)
                    canvas.drawPath(path, paint)
                }
            }
            ERROR -> {
                paint.color = ContextCompat.getColor(context, R.color.red)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(center, center, radius, paint)
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeWidth = defStrokeWidth
                // The cross is two diagonals spanning 0.325h to 0.675h on both axes, so for h = 60
                // they run between 19.5 and 40.5, plus padding.
                measuredHeight.let {
                    val length = it*0.325F
                    val marginDiff = it*0.675F
                    path.reset()
                    path.moveTo(length+paddingLeft, length+paddingTop)
                    path.lineTo(marginDiff+paddingLeft, marginDiff+paddingTop)
                    path.moveTo(length+paddingLeft, marginDiff+paddingTop)
                    path.lineTo(marginDiff+paddingLeft, length+paddingTop)
                    canvas.drawPath(path, paint)
                }

            }
        }
    }

    /**
     * The bits only accumulate, so a different result needs clearStatus first.
     */
    fun setStatusChange(correct:Boolean){
        status = status or ANSWERED
        status = status or if (correct) CORRECT else ERROR
        invalidate()
    }

    fun clearStatus(){
        status = NONE
        invalidate()
    }
}
