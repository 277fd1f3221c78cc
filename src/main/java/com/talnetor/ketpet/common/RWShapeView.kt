/*
 * Draws a check mark or, in error mode, a cross inside an optional circle outline, fitted into the
 * largest square the padded area allows. Attributes set the stroke, the mode, circle visibility
 * and the color. setError later switches the mode and resets the color to the matching preset.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.talnetor.ketpet.R

class RWShapeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    private var error: Boolean = false
    private var invisibleCircle: Boolean = false
    private val mPath: Path
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.RWShapeView)
            val strokeWidth = ta.getDimension(R.styleable.RWShapeView_strokeWidth, 5f)
            error = ta.getBoolean(R.styleable.RWShapeView_error, false)
            invisibleCircle = ta.getBoolean(R.styleable.RWShapeView_invisibleCircle, false)
            // Int.MAX_VALUE serves as a sentinel to detect that no color attribute was given. In
            // that case the color follows the error flag.
            val defColor = Int.MAX_VALUE
            val color = ta.getColor(R.styleable.RWShapeView_color, defColor)
            if (defColor == color) {
                mPaint.color = Color.parseColor(if (error) "#D81B60" else "#347FEF")
            } else {
                mPaint.color = color
            }
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = strokeWidth
            mPaint.strokeCap = Paint.Cap.ROUND
            mPaint.strokeJoin = Paint.Join.ROUND
            ta.recycle()
        } else {
            // Without attributes only the color is set, so the paint keeps its default fill style
            // and stroke width.
            mPaint.color = Color.parseColor("#888888")
        }
        mPath = Path()
    }

    override fun onDraw(canvas: Canvas) {
        var left = paddingLeft
        val size = Math.min(
            measuredWidth - left - paddingRight,
            measuredHeight - paddingTop - paddingBottom
        )
        // With no left padding and a square narrower than the view, the square is pushed right to
        // 3 px inside the right padding. Example: a 100 by 40 view gives size 40 and left 57.
        if (left == 0 && size < measuredWidth) {
            left = measuredWidth - size - 3 - paddingRight
        }
        if (!invisibleCircle) {
            canvas.drawOval(
                RectF(
                    left.toFloat(),
                    paddingTop.toFloat(),
                    (left + size).toFloat(),
                    (paddingTop + size).toFloat()
                ), mPaint
            )
        }
        // Draw Stroke
        mPath.reset()
        // Both shapes use fractions of the square side. For size 40 the cross spans 13 to 27, and
        // the check runs from (10, 20) to (17, 27) and then up to (30, 14), offset by left and
        // top.
        if (error) {
            val length = size*0.325F
            val marginDiff = size*0.675F
            mPath.moveTo(length+left, length+paddingTop)
            mPath.lineTo(marginDiff+left, marginDiff+paddingTop)
            mPath.moveTo(length+left, marginDiff+paddingTop)
            mPath.lineTo(marginDiff+left, length+paddingTop)
        } else {
            val length = size*0.175F
            val cx = (size shr 2)+left
            val cy = (size shr 1)+paddingTop
            mPath.moveTo(cx.toFloat(), cy.toFloat())
            mPath.lineTo(cx+length, cy+length)
            mPath.lineTo(size*0.75F+left, size*0.35F+paddingTop)

        }
        canvas.drawPath(mPath, mPaint)
    }

    fun setError(error: Boolean) {
        this.error = error
        // Any custom color from attributes is replaced here.
        mPaint.color = Color.parseColor(if (error) "#D81B60" else "#347FEF")
        invalidate()
    }
}
